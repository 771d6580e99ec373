/*
 * Runs a small host app under Robolectric that drives the analytics library end to end against a
 * local CollectionServer. The application sets up a test WorkManager and then initializes
 * AnalyticsImpl. The test class points HoneyCombClient's base URL at the server before any test
 * runs. The single test sets user data, logs events and cycles an activity, then waits until the
 * server has a health report and the sync work has finished.
 */
package com.alvarel.caterpillar.analytics.example

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.alvarel.caterpillar.analytics.AnalyticsImpl
import com.alvarel.caterpillar.analytics.HoneyCombClient
import com.alvarel.caterpillar.analytics.WORKER_MAN_UNIQUE_SYNC_JOB_UUID
import com.alvarel.caterpillar.analytics.stubs.CollectionServer
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The host app: it sets up WorkManager as its manifest would (in its test form: Robolectric has no WorkManager resources), then the library. */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // WorkManager is set up before the library because logging an event enqueues the sync work
        // through it.
        WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().build())
        AnalyticsImpl.Initializer.initialize(this, "example-app")
    }
}

/**
 * A bare activity for Robolectric to build, so that its lifecycle callbacks reach the library.
 */
class ExampleActivity : Activity()

/** Runs the example app under Robolectric against the stand-in collection server on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class AnalyticsExample {
    companion object {
        private val server = CollectionServer()

        @BeforeClass @JvmStatic
        fun startServer() {
            server.start()
            // The property is set before the library builds its client, so every upload goes to
            // the loopback server.
            System.setProperty(HoneyCombClient.BASE_URL_PROPERTY, server.baseUrl)
        }
    }

    private fun params(vararg pairs: Pair<String, String>) = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val analytics = AnalyticsImpl.instance!!
        // Initialization completes in the background, so the test polls every 20 ms before it logs
        // anything.
        while (!analytics.isInitialized()) Thread.sleep(20)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        analytics.setUserId("user-42")
        analytics.setUserProperty("plan", "pro")
        analytics.defaultParameters(params("channel" to "example"))
        analytics.logEvent("search", params("query" to "shoes"))
        analytics.logEvent("purchase", params("item" to "shoes", "price" to "59.90"))
        activity.pause().stop().destroy()
        Thread.sleep(3_500) // the batcher stores what is pending after its 3 s interval
        analytics.logEvent("checkout", params("step" to "done")) // starts the sync work, as in an app
        // This blocks on the WorkInfo future, and !! fails if no work was ever enqueued under the
        // fixed sync id.
        val sync = { WorkManager.getInstance(app).getWorkInfoById(WORKER_MAN_UNIQUE_SYNC_JOB_UUID).get()!! }
        // The loop needs both conditions: a health report has arrived, and the work enqueued under
        // the fixed id has reached a finished state.
        while (server.received.none { "event_health_report" in it.toString() } || !sync().state.isFinished) {
            shadowOf(Looper.getMainLooper()).idle() // Retrofit's callbacks run on the main thread
            Thread.sleep(20)
        }
        println("example done: the collection server received ${server.received.size} posts")
    }
}
