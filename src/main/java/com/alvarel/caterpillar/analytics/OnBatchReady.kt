/*
 * Turns each batch the wrapper's batcher emits into a save job on the wrapper's queue. appKey is
 * read only when the batch is ready, so the batch is stored under the key of the latest logged
 * event.
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.Gson
import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabaseWrapper

/**
 * Wraps the signals in an EventBatchSaveJob with this wrapper's appKey and hands it to jobQueue.
 */
internal suspend fun BatchedEventDatabaseWrapper.onBatchReady(sessionId: String, signals: List<HoneycombSignal>) {
    jobQueue.submit(EventBatchSaveJob(database, Gson(), appKey, signals))
}
