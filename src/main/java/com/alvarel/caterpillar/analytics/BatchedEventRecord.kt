/*
 * Room row holding one serialized event payload for an app key, with a status, creation and update
 * times and a retry counter. Room generates the id on insert when it is left at 0, and the status
 * is stored through the nested converter.
 */
package com.alvarel.caterpillar.analytics

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters

@Entity(tableName = "batched_events")
data class BatchedEventRecord(
    val appKey: String?,
    val payload: String,
    @TypeConverters(BatchedEventStatusConverter::class) val status: BatchedEventStatus = BatchedEventStatus.CREATED,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val retryCount: Int = 0,
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
) {

    enum class BatchedEventStatus {
        CREATED, FAILED, CLAIMED
    }

    /**
     * Stores the enum ordinal, so reordering constants changes what existing rows mean; an unknown
     * stored ordinal makes fromOrdinal throw ArrayIndexOutOfBoundsException.
     */
    object BatchedEventStatusConverter {
        @TypeConverter
        fun toOrdinal(status: BatchedEventStatus) = status.ordinal

        @TypeConverter
        fun fromOrdinal(ordinal: Int) = BatchedEventStatus.values()[ordinal]
    }
}
