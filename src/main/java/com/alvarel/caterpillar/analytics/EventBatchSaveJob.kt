/*
 * Batch job that serializes the whole signal list to one JSON string with Gson and inserts it,
 * tagged with the app key, as a single BatchedEventRecord through the database's event batch DAO.
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.Gson
import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabase
import java.util.UUID

internal class EventBatchSaveJob(
    private val db: BatchedEventDatabase,
    private val gson: Gson,
    private val appKey: String,
    private val list: List<HoneycombSignal>
) : BatchJob {

    override suspend fun doJob(): JobResult {
        val storedValue = gson.toJson(list)
        val batchedEventRecord = BatchedEventRecord(appKey, storedValue)
        db.eventBatchDao().insert(batchedEventRecord)
        // The returned ID is a fresh random UUID, not the row's key; an insert failure throws
        // rather than returning a result.
        return JobResult.JobSuccess(UUID.randomUUID().toString())
    }
}
