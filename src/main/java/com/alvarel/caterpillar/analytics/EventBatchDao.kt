/*
 * Room access to stored batch records: insert or delete whole records, list them all, and raise
 * one record's retry count in place by its id.
 */
package com.alvarel.caterpillar.analytics

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface EventBatchDao {
    @Insert
    fun insert(record: BatchedEventRecord)

    @Delete
    fun delete(record: BatchedEventRecord)

    @Query("UPDATE batched_events SET retryCount = retryCount + 1 WHERE id = :id")
    fun incrementRetry(id: Int)

    @Query("SELECT * FROM batched_events")
    fun getAll(): List<BatchedEventRecord>
}
