/*
 * Records analytics events in a local store and schedules a WorkManager job that syncs them.
 * Construction launches AnalyticsStarter with this instance on a background scope. prepare builds
 * the session, the sync request and sessionId, hooks screen lifecycle logging, and logs
 * session_start and, on first open only, first_open. Until sessionId is set, logEvent drops
 * events. After that, each event is merged with user properties and default parameters, saved
 * asynchronously, and the sync work is enqueued if none is pending.
 */
package com.alvarel.caterpillar.analytics

import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.alvarel.caterpillar.analytics.client.main.IAnalytics
import com.alvarel.caterpillar.analytics.implementation.scheduled_reader.EventSyncWork
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * The constructor is internal, so outside the module instances come from Initializer;
 * networkRepository and analyticsContext are accepted but not kept as properties.
 */
class AnalyticsImpl internal constructor(
    private val application: Application,
    private val appKey: String,
    private val transformer: EventParamsBuilder,
    private val repo: DatabaseEventStore,
    networkRepository: RemoteEventRepository,
    private val sharedPrefHelper: AdvIdPreferences,
    private val workManager: WorkManager,
    analyticsContext: AnalyticsContext
) : IAnalytics {

    /**
     * True only after prepare assigns sessionId; until then logEvent drops events.
     */
    override fun isInitialized(): Boolean = ::sessionId.isInitialized

    /**
     * Startup and every save run on this Default-dispatcher scope, so logging calls return before
     * their save finishes.
     */
    private var _scope = CoroutineScope(Dispatchers.Default)
    /**
     * Both bundles are only ever set to non-null values, here and in defaultParameters; the null
     * fallbacks in logEventInternal only cover the nullable type.
     */
    private var _userProperties: Bundle? = Bundle()
    private var _defaultParams: Bundle? = Bundle()
    private var _workerReq : OneTimeWorkRequest? = null
    private var _condition = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
    /**
     * It is given logEvent itself, so screen events pass the same initialization check and sync
     * scheduling as caller events.
     */
    private var _screenReportHandler = ScreenLifecycleLogger(::logEvent)
    private lateinit var sessionId: String

    init {
        _scope.launch { AnalyticsStarter(this@AnalyticsImpl).start() }
    }

    internal suspend fun prepare() {
        val context = application.applicationContext
        // The enabled flag is read at this moment, so changing it later does not alter this
        // session's request.
        val session = getCreateSessionRequest(context, enabled, sharedPrefHelper)
        val inputData = Data.Builder()
            .putString("session_details", Gson().toJson(session))
            .putString("app_id", appKey)
            .build()
        // The fixed id lets logEvent look this work up by id and also name the unique work with
        // it.
        _workerReq = OneTimeWorkRequest.Builder(EventSyncWork::class.java)
            .setId(WORKER_MAN_UNIQUE_SYNC_JOB_UUID)
            .setInputData(inputData)
            .build()

        // This must be set before the logs below, because logEventInternal's coroutine reads
        // sessionId; isInitialized also turns true here, after _workerReq already exists.
        sessionId =  session.sessionId

        application.registerActivityLifecycleCallbacks(_screenReportHandler)
        // record the start of the session
        logEventInternal("session_start", Bundle().apply { putLong("at", System.currentTimeMillis()) })
        // These go through logEventInternal, not logEvent, so startup events do not enqueue the
        // sync; first_open is marked so later runs skip it.
        if(sharedPrefHelper.isFirstOpen()) {
            logEventInternal("first_open", Bundle().apply { putLong("at", System.currentTimeMillis()) })
            sharedPrefHelper.markFirstOpen()
        }
    }

    private fun logEventInternal(type: String, params: Bundle) {
        val finalParams = transformer.buildParams(_userProperties ?: Bundle(), params, _defaultParams ?: Bundle())
        _scope.launch {
            repo.save(appKey, signal = HoneycombSignal(event = type, sid = sessionId, params = finalParams))
        }
    }

    override fun defaultParameters(bundle: Bundle) {
        _defaultParams = bundle
    }

    override fun logEvent(key: String, bundle: Bundle) {
        if(!isInitialized()) {
            Log.e("HCMB_LOGGER", "Wait for SDK to initialize before sending events.")
            return
        }
        logEventInternal(key, bundle)
        // get() blocks the calling thread until WorkManager returns the info, which is null if no
        // work with this id is known.
        val workInfo = workManager.getWorkInfoById(WORKER_MAN_UNIQUE_SYNC_JOB_UUID).get()
        // For example, three events while the job is ENQUEUED enqueue nothing more; after it has
        // SUCCEEDED or FAILED, the next event enqueues the same request again, and KEEP still
        // leaves any unfinished run in place.
        if (workInfo == null || workInfo.state.isFinished) {
            // The local copy lets the nullable property smart-cast; after prepare it is non-null,
            // because it is built before sessionId is set.
            val workerReq = _workerReq
            if (workerReq != null) {
                // unique name of the event sync work
                workManager
                    .beginUniqueWork(
                        WORKER_MAN_UNIQUE_SYNC_JOB_UUID.toString(),
                        ExistingWorkPolicy.KEEP,
                        workerReq
                    ).enqueue()
            }
        }
    }

    override fun removeUserProperty(key: String) {
        _userProperties?.remove(key)
    }

    override fun setUserId(value: String) {
        // The user id is stored among the user properties under app_uid, so it is merged into
        // later events like any other property.
        _userProperties?.putString("app_uid", value)
    }

    override fun setUserProperty(key: String, value: String) {
        _userProperties?.putString(key, value)
    }

    object Initializer {
        fun initialize(context: Application, appId: String) {
            // A second call, even with another appId, leaves the first instance in place.
            if(instance != null) {
                return
            }

            val transformer = EventParamsBuilder.create()
            val repo = DatabaseEventStore.create(context)
            val networkRepository = RemoteEventRepository.Companion.RemoteEventRepositoryFactory.getInstance()
            val sharedPrefHelper = AdvIdPreferences.create(context)
            val workManager = WorkManager.getInstance(context)
            val analyticsContext = AnalyticsContext(context)
            instance = AnalyticsImpl(
                context, appId, transformer, repo, networkRepository, sharedPrefHelper, workManager, analyticsContext
            )
        }
    }

    companion object {
        var instance: IAnalytics? = null
        /**
         * Read by prepare when building the session request.
         */
        var enabled = true
    }
}

/** Id of the sync work request; it is also the unique work's name. */
internal val WORKER_MAN_UNIQUE_SYNC_JOB_UUID: UUID = UUID.fromString("483eec74-29f4-11ee-be56-0242ac120002")
