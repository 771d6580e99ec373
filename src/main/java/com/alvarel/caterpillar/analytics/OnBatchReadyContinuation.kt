package com.alvarel.caterpillar.analytics

import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabaseWrapper

/**
 * Wraps the signals in an EventBatchSaveJob with this wrapper's appKey and hands it to jobQueue.
 */
suspend fun BatchedEventDatabaseWrapper.onBatchReady(sessionId: String, signals: List<EventSignal>) {
    jobQueue.submit(EventBatchSaveJob(eventDao(), appKey, signals = signals, sessionId = sessionId))
}
