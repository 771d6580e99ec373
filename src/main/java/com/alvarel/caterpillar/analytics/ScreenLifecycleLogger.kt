/*
 * Reports activity lifecycle transitions as analytics events. Once this object is registered as
 * Application.ActivityLifecycleCallbacks, each callback builds a Bundle holding the activity's
 * localClassName under screen_class. It then passes that Bundle with a fixed event name to
 * logEvent. Saving instance state produces no event.
 */
package com.alvarel.caterpillar.analytics

import android.app.Application

internal class ScreenLifecycleLogger(
    private val logEvent: LogEventAdapter
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(
        activity: android.app.Activity,
        savedInstanceState: android.os.Bundle?
    ) {
        val bundle = android.os.Bundle().apply {
            // localClassName drops the application package prefix, so screen_class holds a short
            // name such as ui.MainActivity.
            putString("screen_class", activity.localClassName)
        }
        // An activity's full life yields activity_created, started, resumed, paused, stopped and
        // destroyed, in whatever order the framework calls these methods.
        logEvent("activity_created", bundle)
    }

    override fun onActivityStarted(activity: android.app.Activity) {
        val bundle = android.os.Bundle().apply {
            putString("screen_class", activity.localClassName)
        }
        logEvent("activity_started", bundle)
    }

    override fun onActivityResumed(activity: android.app.Activity) {
        val bundle = android.os.Bundle().apply {
            putString("screen_class", activity.localClassName)
        }
        logEvent("activity_resumed", bundle)
    }

    override fun onActivityPaused(activity: android.app.Activity) {
        val bundle = android.os.Bundle().apply {
            putString("screen_class", activity.localClassName)
        }
        logEvent("activity_paused", bundle)
    }

    override fun onActivityStopped(activity: android.app.Activity) {
        val bundle = android.os.Bundle().apply {
            putString("screen_class", activity.localClassName)
        }
        logEvent("activity_stopped", bundle)
    }

    /**
     * Sends nothing and leaves outState untouched.
     */
    override fun onActivitySaveInstanceState(
        activity: android.app.Activity,
        outState: android.os.Bundle
    ) { /* nothing */
    }

    override fun onActivityDestroyed(activity: android.app.Activity) {
        val bundle = android.os.Bundle().apply {
            putString("screen_class", activity.localClassName)
        }
        logEvent("activity_destroyed", bundle)
    }
}
