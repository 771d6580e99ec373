/*
 * Holds one list of events and, when run, emits it through the batcher's batchChannel.
 */
package com.alvarel.caterpillar.analytics

internal class EmitBatchContinuation(
    private val batcher: EventBatcher,
    private val events: List<HoneycombSignal>
) {

    suspend fun run() {
        batcher.batchChannel.emit(events)
    }
}
