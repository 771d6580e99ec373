/*
 * The app-facing analytics API: user data and default parameters shape every later event, which is
 * logged by name with a Bundle.
 */
package com.alvarel.caterpillar.analytics.client.main

import android.os.Bundle

interface IAnalytics {
    fun isInitialized(): Boolean
    fun defaultParameters(bundle: Bundle)
    fun logEvent(key: String, bundle: Bundle)
    fun removeUserProperty(key: String)
    fun setUserId(value: String)
    fun setUserProperty(key: String, value: String)
}
