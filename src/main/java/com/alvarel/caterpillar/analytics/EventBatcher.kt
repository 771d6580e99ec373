/*
 * Groups signals into batches and publishes them on a shared flow. enqueue only sends into an
 * unlimited channel. Two coroutines both receive from that channel, so each event goes to only one
 * of them. Both add events to pending under a mutex, and a batch is flushed when it reaches
 * batchSize. The select loop also flushes when it receives nothing within intervalMs.
 */
package com.alvarel.caterpillar.analytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Queues each [HoneycombSignal] and emits them in batches based on time interval
 * and/or size threshold.
 *
 * Usage:
 *   val batcher = EventBatcher(intervalMs = 3000)
 *   batcher.enqueue(signal)
 **/

internal class EventBatcher(
    intervalMs : Long = 3000L,
    private val batchSize : Int = 10,
) {

    /**
     * Coroutines in this scope run on the Default pool, so pending is only touched while the mutex
     * is held.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    val mutex = Mutex()

    /**
     * This field is replaced rather than cleared on flush, so a batch already handed off never
     * changes afterwards.
     */
    var pending = mutableListOf<HoneycombSignal>()

    /**
     * replay = 1 means a new subscriber immediately gets the last batch, and extraBufferCapacity
     * lets up to 10 batches queue before emit suspends.
     */
    val batchChannel =
        MutableSharedFlow<List<HoneycombSignal>>(replay = 1, extraBufferCapacity = 10)
    val batches: MutableSharedFlow<List<HoneycombSignal>> = batchChannel

    val eventChannel = Channel<HoneycombSignal>(Channel.UNLIMITED)

    var sessionId: String = ""

    init {

        scope.launch {
            collectEvents()
        }

        scope.launch {
            while(true) {
                select<Unit> {
                    eventChannel.onReceive { event ->
                        mutex.withLock {
                            pending.add(event)
                            if( pending.size >= batchSize )
                                flushPending()
                        }
                    }

                    // With the default values, if no event reaches this loop within 3000 ms,
                    // whatever is pending is flushed even when it holds fewer than 10 events.
                    onTimeout(intervalMs) {
                        mutex.withLock { flushPending() }
                    }
                }
            }
        }
    }



    private suspend fun collectEvents() = eventChannel.receiveAsFlow().collect {
        event -> mutex.withLock {
            pending.add(event)
            if( pending.size >= batchSize )
                flushPending()
        }
    }

    private fun flushPending() {

        // Returns on an empty list, so a timeout with no events never emits an empty batch.
        if( pending.isEmpty() ) return
        val copy = pending
        pending = mutableListOf()
        // Emitting in a new coroutine keeps the mutex from being held while emit waits on slow
        // collectors.
        scope.launch {
            emitBatch(copy)
        }

    }

    private suspend fun emitBatch(events : List<HoneycombSignal>) {
        batchChannel.emit(events)
    }

    fun enqueue(event: HoneycombSignal) {
        // Sending from a launched coroutine lets callers enqueue from any thread without
        // suspending.
        scope.launch {
            eventChannel.send(event)
        }
    }

}
