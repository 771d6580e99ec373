/*
 * Saves one signal under an app key while the caller suspends.
 */
package com.alvarel.caterpillar.analytics

internal interface EventRepository {
    suspend fun save(appKey: String, signal: HoneycombSignal)
}
