/*
 * Thin wrapper whose suspending start call only delegates to the implementation's prepare step.
 */
package com.alvarel.caterpillar.analytics

internal class AnalyticsStarter internal constructor(private val impl: AnalyticsImpl) {
    suspend fun start() = impl.prepare()
}
