/*
 * Holds one event and, when run, sends it into the batcher's eventChannel.
 */
package com.alvarel.caterpillar.analytics

internal class AddEventContinuation(
    private val batcher: EventBatcher,
    private val event: HoneycombSignal
) {

    suspend fun run() {
        batcher.eventChannel.send(event)
    }
}
