/*
 * Turns single logged signals into stored batch records. insertEvent hands each signal to the
 * EventBatcher. A coroutine started at construction on Dispatchers.IO collects the batcher's
 * batches, and onBatchReady submits one save job per batch to jobQueue. The collection runs for as
 * long as the wrapper's scope lives.
 */
package com.alvarel.caterpillar.analytics.implementation.room

import android.content.Context
import com.alvarel.caterpillar.analytics.EventBatcher
import com.alvarel.caterpillar.analytics.HoneycombSignal
import com.alvarel.caterpillar.analytics.WorkerManager
import com.alvarel.caterpillar.analytics.onBatchReady
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Owns the database and one EventBatcher: each batch the batcher emits is saved as one record.
 */
class BatchedEventDatabaseWrapper private constructor(internal val database: BatchedEventDatabase) {
    private val scope = CoroutineScope(Dispatchers.IO)
    private val batcher = EventBatcher()
    internal val jobQueue = WorkerManager(scope, 1, null)

    /** The app key of the latest event; batches are stored under it. */
    internal var appKey: String = ""

    init {
        scope.launch { batcher.batches.collect { onBatchReady(batcher.sessionId, it) } }
    }

    internal fun insertEvent(appKey: String, signal: HoneycombSignal) {
        // The key is written before the signal is enqueued, so a pending batch takes whichever key
        // is current when it is emitted, which may belong to a later event.
        this.appKey = appKey
        batcher.enqueue(signal)
    }

    companion object {
        fun create(context: Context) = BatchedEventDatabaseWrapper(BatchedEventDatabase.create(context))
    }
}
