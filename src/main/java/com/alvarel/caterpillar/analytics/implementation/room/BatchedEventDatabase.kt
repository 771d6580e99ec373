/*
 * A Room database with one table of batched event records, kept in the file batched_events.db.
 * Each create call builds a new instance over that same file, and EventSyncWork opens its own
 * instance and closes it when it is done.
 */
package com.alvarel.caterpillar.analytics.implementation.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.alvarel.caterpillar.analytics.BatchedEventRecord
import com.alvarel.caterpillar.analytics.EventBatchDao

@Database(entities = [BatchedEventRecord::class], version = 1, exportSchema = false)
abstract class BatchedEventDatabase : RoomDatabase() {
    abstract fun eventBatchDao(): EventBatchDao

    companion object {
        fun create(context: Context): BatchedEventDatabase =
            Room.databaseBuilder(context, BatchedEventDatabase::class.java, "batched_events.db").build()
    }
}
