/*
 * Adapts the Room wrapper to EventRepository. save hands the app key and signal unchanged to
 * insertEvent, and the factory builds the wrapper from a Context.
 */
package com.alvarel.caterpillar.analytics

import android.content.Context
import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabaseWrapper

internal class DatabaseEventStore(private val databaseWrap: BatchedEventDatabaseWrapper) : EventRepository {
    override suspend fun save(appKey: String, signal: HoneycombSignal) = databaseWrap.insertEvent(appKey, signal)

    companion object DatabaseEventStoreFactory {
        fun create(context: Context) = DatabaseEventStore(BatchedEventDatabaseWrapper.create(context))
    }
}
