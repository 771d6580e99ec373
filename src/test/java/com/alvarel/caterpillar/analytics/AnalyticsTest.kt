/*
 * Robolectric tests that drive the library through AnalyticsImpl and then check what reached the
 * Room table and the shared CollectionServer. setUp resets the singleton, the advertising-id
 * override and the server's queue, and installs a WorkManager with a synchronous executor. Helpers
 * poll with a 30 s deadline: storedEvents reads batch records, receivedUntil drains server posts
 * while idling the main looper, and runOnMainLooper advances that looper's clock so that uploads
 * with backoff can complete.
 */
package com.alvarel.caterpillar.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import androidx.ads.identifier.AdvertisingIdClient
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabase
import com.alvarel.caterpillar.analytics.stubs.CollectionServer
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** One collection server for the sandbox: the shared RemoteEventRepository reads its URL once. */
internal object TestServer {
    /**
     * The server starts on the first access to TestServer, and the property is set in the same
     * step, before any test reaches the library's client.
     */
    val server = CollectionServer().start().also { System.setProperty(HoneyCombClient.BASE_URL_PROPERTY, it.baseUrl) }
}

/**
 * The library as an app uses it. The main looper runs only when a test idles it, and uploads end
 * on it (Retrofit's callbacks), so a test that does not idle it keeps its stored records.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer.server
    private lateinit var dao: EventBatchDao

    @Before
    fun setUp() {
        // Clearing the singleton lets initialize build a fresh instance; otherwise Initializer
        // keeps the previous test's instance, as the first test shows.
        AnalyticsImpl.instance = null
        AnalyticsImpl.enabled = true
        AdvertisingIdClient.idForTest = null
        server.received.clear()
        // SynchronousExecutor runs WorkManager's tasks on the calling thread, so the enqueued sync
        // work is visible as soon as logEvent returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // A second Room instance over the same batched_events.db file, used here only to read and
        // seed records.
        dao = BatchedEventDatabase.create(app).eventBatchDao()
    }

    /**
     * Returns the first non-null read and checks again every 20 ms. Idling the main looper is
     * opt-in because it delivers upload callbacks, which the upload tests need and the storage
     * tests must not trigger.
     */
    private fun <T : Any> waitFor(idleMainLooper: Boolean = false, read: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            read()?.let { return it }
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            if (idleMainLooper) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun initialize(): AnalyticsImpl {
        AnalyticsImpl.Initializer.initialize(app, APP_ID)
        // This waits for isInitialized, because initialization finishes in the background.
        return waitFor { (AnalyticsImpl.instance as AnalyticsImpl).takeIf { it.isInitialized() } }
    }

    /**
     * Room rejects queries on the main thread, which is the thread the test runs on, hence the IO
     * dispatcher.
     */
    private fun records() = runBlocking(Dispatchers.IO) { dao.getAll() }

    /**
     * Each record's payload is a JSON list of signals.
     */
    private fun signals(record: BatchedEventRecord): List<HoneycombSignal> =
        Gson().fromJson(record.payload, EventListTypeToken().type)

    /** The stored events, once [count] records are stored. */
    private fun storedEvents(count: Int) = waitFor { records().takeIf { it.size >= count } }.flatMap(::signals)

    private fun bundleOf(vararg pairs: Pair<String, String>) = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }

    /**
     * Gives null when the event has no such group; for example, up is null before any user data is
     * set.
     */
    private fun HoneycombSignal.param(group: String) = params[group] as Map<*, *>?

    /** The events of the posts that the server received until one holds [event]. */
    private fun receivedUntil(event: String): List<JsonObject> {
        val posts = mutableListOf<JsonObject>()
        waitFor(idleMainLooper = true) {
            // poll removes each post from the shared queue, so a post is returned only once across
            // calls.
            server.received.poll()?.let { posts += it }
            // The match is on the post's whole JSON text, so the name can appear as a key or a
            // value.
            posts.takeIf { it.any { post -> event in post.toString() } }
        }
        return posts
    }

    @Test
    fun initializeStartsOneSessionAndLogsFirstOpenOnFirstLaunchOnly() {
        AnalyticsImpl.Initializer.initialize(app, APP_ID)
        val first = AnalyticsImpl.instance!!
        // The assertion below expects exactly first_open and session_start, so this early event
        // must not be among the stored events it reads.
        first.logEvent("too_early", Bundle())
        // A second initialize with another app id is ignored: the instance stays the same and the
        // records keep APP_ID.
        AnalyticsImpl.Initializer.initialize(app, "other")
        assertSame(first, AnalyticsImpl.instance)
        assertTrue(ShadowLog.getLogsForTag("HCMB_LOGGER").any { "initialize" in it.msg })
        waitFor { first.isInitialized().takeIf { it } }
        assertEquals(listOf("first_open", "session_start"), storedEvents(1).map { it.event }.sorted())
        assertTrue(records().all { it.appKey == APP_ID })

        // The first-open flag stays in storage, so the next launch adds only session_start.
        AnalyticsImpl.instance = null // the next launch
        initialize()
        assertEquals(listOf("first_open", "session_start", "session_start"), storedEvents(2).map { it.event }.sorted())
    }

    @Test
    fun sessionUsesTheAdvertisingIdWhenEnabledElseAStoredRandomId() = runBlocking {
        val prefs = AdvIdPreferences.create(app)
        // With collection off, a random id is created and saved.
        val stored = getCreateSessionRequest(app, false, prefs).deviceLog.advId
        assertEquals(stored, prefs.getAdvId())
        val session = getCreateSessionRequest(app, true, prefs) // no provider: falls back
        assertEquals(stored, session.deviceLog.advId)
        assertEquals(app.packageName, session.appInfo.packageName)
        assertTrue(session.geoLog.timezone.isNotEmpty())
        // Once the advertising id is available it is used, and with collection off the stored
        // random id returns, unchanged by the advertising id.
        AdvertisingIdClient.idForTest = "ad-id"
        assertEquals("ad-id", getCreateSessionRequest(app, true, prefs).deviceLog.advId)
        assertEquals(stored, getCreateSessionRequest(app, false, prefs).deviceLog.advId)
    }

    @Test
    fun logEventSavesTheEventAndEnqueuesTheSync() {
        initialize().logEvent("purchase", bundleOf("item" to "book"))
        // The sync work is already enqueued under the fixed id by the time logEvent returns.
        assertTrue(WorkManager.getInstance(app).getWorkInfoById(WORKER_MAN_UNIQUE_SYNC_JOB_UUID).get() != null)
        val purchase = storedEvents(1).single { it.event == "purchase" }
        // Event parameters go under ep; with no user data set, up is absent.
        assertEquals(mapOf("item" to "book"), purchase.param("ep"))
        assertNull(purchase.param("up"))
    }

    @Test
    fun userAndDefaultParametersShapeLaterEvents() {
        val analytics = initialize()
        analytics.setUserId("u1")
        analytics.setUserProperty("tier", "gold")
        analytics.defaultParameters(bundleOf("channel" to "web"))
        analytics.logEvent("first", Bundle())
        // The removal affects only later events: first keeps tier and second does not, while
        // app_uid from setUserId stays.
        analytics.removeUserProperty("tier")
        analytics.logEvent("second", Bundle())
        // associateBy works because each name is logged once. All four events, session ones
        // included, stay under ten within one interval, so they share the first record.
        val events = storedEvents(1).associateBy { it.event }
        assertEquals(mapOf("app_uid" to "u1", "tier" to "gold"), events.getValue("first").param("up"))
        assertEquals(mapOf("channel" to "web"), events.getValue("first").param("dp"))
        assertEquals(mapOf("app_uid" to "u1"), events.getValue("second").param("up"))
    }

    @Test
    fun activityLifecycleIsLoggedWithItsScreenClass() {
        initialize()
        // One full lifecycle gives six events: setup brings created, started and resumed, and the
        // chain brings paused, stopped and destroyed.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy()
        val screens = storedEvents(1).filter { it.event.startsWith("activity_") }
        assertEquals( // saves run in separate coroutines, so they may be stored in any order
            listOf("created", "destroyed", "paused", "resumed", "started", "stopped").map { "activity_$it" },
            screens.map { it.event }.sorted()
        )
        // screen_class holds the fully qualified class name of the activity.
        assertTrue(screens.all { it.param("ep")!!["screen_class"] == "android.app.Activity" })
    }

    @Test
    fun eventsAreStoredInBatchesOfTenOrAfterTheInterval() {
        val analytics = initialize()
        storedEvents(1) // the session's own events, after the interval
        // The tenth event completes a batch, which becomes the second record.
        repeat(10) { analytics.logEvent("event_$it", Bundle()) }
        val full = waitFor { records().getOrNull(1) }
        assertEquals((0..9).map { "event_$it" }.toSet(), signals(full).map { it.event }.toSet())
        analytics.logEvent("last", Bundle())
        val started = System.currentTimeMillis()
        val rest = waitFor { records().getOrNull(2) }
        // A single event waits for the batcher's interval, so at least 2 s must pass.
        assertTrue(System.currentTimeMillis() - started >= 2_000)
        assertEquals(listOf("last"), signals(rest).map { it.event })
        // Newly stored records carry the app key and no retries yet.
        assertTrue(records().all { it.appKey == APP_ID && it.retryCount == 0 })
    }

    @Test
    fun syncUploadsStoredEventsEncryptedAndDeletesTheirRecord() {
        val analytics = initialize()
        analytics.setUserId("u1")
        analytics.defaultParameters(bundleOf("channel" to "web"))
        analytics.logEvent("purchase", bundleOf("item" to "book"))
        storedEvents(1)
        analytics.logEvent("again", Bundle()) // the sync work runs again and uploads the stored batch
        val post = receivedUntil("purchase").single { "purchase" in it.toString() }
        val purchase = post["events"].asJsonArray.map { it.asJsonObject }.single { it["event"].asString == "purchase" }
        // The comparison is on the string, so key order is checked too: dp, then up, then ep.
        assertEquals("""{"dp":{"channel":"web"},"up":{"app_uid":"u1"},"ep":{"item":"book"}}""", purchase["params"].toString())
        assertEquals("android", post["device"].asJsonObject["platform"].asString)
        assertTrue(post["geo"].asJsonObject["tz"].asString.isNotEmpty())
        assertEquals(app.packageName, post["app"].asJsonObject["pn"].asString)
        // The record is deleted in the upload's callback on the main looper, so the looper is
        // idled until no record holds purchase.
        waitFor(idleMainLooper = true) { records().none { r -> signals(r).any { it.event == "purchase" } }.takeIf { it } }
    }

    @Test
    fun eachUploadIsFollowedByAHealthReport() {
        val analytics = initialize()
        storedEvents(1)
        analytics.logEvent("again", Bundle())
        val posts = receivedUntil("event_health_report")
        val report = posts.last()
        // The report's payload is itself a JSON list holding one signal, whose params carry result
        // and duration.
        val signal = Gson().fromJson<List<HoneycombSignal>>(report["payload"].asString, EventListTypeToken().type).single()
        assertEquals("success", signal.params["result"])
        // duration arrives as a string of milliseconds that is never negative.
        assertTrue((signal.params["duration"] as String).toLong() >= 0)
        // The report has the same job_id as an events post, which ties it to the upload it
        // measures.
        assertTrue(posts.any { it.has("events") && it["job_id"] == report["job_id"] }) // the upload it reports on
    }

    /**
     * With collection off, the session uses the stored random id.
     */
    private fun sessionInfo() = runBlocking { getCreateSessionRequest(app, false, AdvIdPreferences.create(app)) }

    /**
     * Stores one record with one signal; a null appKey selects the V0 upload path in the tests
     * below.
     */
    private fun storedRecord(appKey: String?): BatchedEventRecord {
        val payload = Gson().toJson(listOf(HoneycombSignal("stored", "s1", mapOf("ep" to mapOf("k" to "v")))))
        runBlocking(Dispatchers.IO) { dao.insert(BatchedEventRecord(appKey, payload)) }
        // single() needs the table to be empty beforehand, so the callers delete what they store.
        return records().single()
    }

    /** Runs [upload] while the main looper's clock goes past each retry's backoff. */
    private fun runOnMainLooper(upload: suspend () -> JobResult) = runBlocking {
        // The upload runs on IO while this thread, the main looper's, advances the clock 10 s per
        // round, which releases the backoff delays and the Retrofit callbacks.
        val running = async(Dispatchers.IO) { upload() }
        while (!running.isCompleted) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            Thread.sleep(20)
        }
        running.await()
    }

    @Test
    fun recordWithoutAppKeyGoesAsV0Post() {
        val record = storedRecord(null)
        val job = record.createWorker(dao, sessionInfo())
        val result = runOnMainLooper { job.doJob() }
        assertTrue(result is JobResult.JobSuccess)
        val post = receivedUntil(job.jobId).single { it["job_id"].asString == job.jobId }
        // The V0 post carries the record's payload string unchanged.
        assertEquals(record.payload, post["payload"].asString)
        // A successful upload deletes the record.
        assertTrue(records().isEmpty())
    }

    @Test
    fun failedUploadKeepsTheRecordWithOneMoreRetry() {
        // Binding port 0 and closing it at once yields a local port that most likely has no
        // listener, so the connection fails.
        val deadPort = ServerSocket(0).use { it.localPort }
        // Two 500 responses are queued, one for each of the two later cases, under the same /v1/
        // path form as CollectionServer's base URL.
        val erroring = MockWebServer().apply { repeat(2) { enqueue(MockResponse().setResponseCode(500)) } }.url("/v1/").toString()
        // No server, then an error status for an encrypted post and for a V0 post
        for ((baseUrl, appKey) in listOf("http://127.0.0.1:$deadPort/v1/" to APP_ID, erroring to APP_ID, erroring to null)) {
            val record = storedRecord(appKey)
            // A repository with its own client, so the shared instance keeps TestServer's URL.
            val repository = RemoteEventRepository(HoneyCombClient(baseUrl))
            val result = runOnMainLooper { BatchedEventJob(record, dao, sessionInfo(), repository).doJob() }
            assertTrue(result is JobResult.JobFailure)
            // Each failure keeps the record and raises its retryCount by exactly one.
            assertEquals(1, records().single().retryCount)
            // The record is deleted so that the next storedRecord call finds an empty table.
            runBlocking(Dispatchers.IO) { dao.delete(record) }
        }
    }

    private companion object {
        const val APP_ID = "test-app"
    }
}
