/*
 * Flow collector that appends each incoming value to the batcher's pending list while holding the
 * batcher's mutex.
 */
package com.alvarel.caterpillar.analytics

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class EventChannelCollector<T>(private val batcher: EventBatcher) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Any value that is not a HoneycombSignal throws ClassCastException here.
        collectEvent(value as HoneycombSignal)
    }

    suspend fun collectEvent(event: HoneycombSignal) {
        batcher.mutex.withLock {
            batcher.pending.add(event)
        }
    }
}
