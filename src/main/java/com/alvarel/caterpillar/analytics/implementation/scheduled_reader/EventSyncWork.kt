/*
 * A WorkManager worker that drains the stored batch records. It rebuilds the SessionInfo from the
 * session_details input and opens its own database. It submits one BatchedEventJob per record to a
 * WorkerManager that reports into a channel. For each result it sends an EventHealthReportJob with
 * that job's elapsed time. It then cancels the queue, closes the database and returns success
 * whatever the uploads returned.
 */
package com.alvarel.caterpillar.analytics.implementation.scheduled_reader

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.alvarel.caterpillar.analytics.EventHealthReportJob
import com.alvarel.caterpillar.analytics.JobResult
import com.alvarel.caterpillar.analytics.RemoteEventRepository
import com.alvarel.caterpillar.analytics.SessionInfo
import com.alvarel.caterpillar.analytics.WorkerManager
import com.alvarel.caterpillar.analytics.createWorker
import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabase
import com.google.gson.Gson
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope

/**
 * Uploads every stored record, then reports each upload's duration and result.
 */
class EventSyncWork(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = coroutineScope {
        val sessionInfo = Gson().fromJson(inputData.getString("session_details"), SessionInfo::class.java)
        val database = BatchedEventDatabase.create(applicationContext)
        val dao = database.eventBatchDao()
        val results = Channel<JobResult>(Channel.UNLIMITED)
        val uploads = WorkerManager(this, 1, results)
        val startedAt = HashMap<String, Long>()
        for (record in dao.getAll()) {
            val job = record.createWorker(dao, sessionInfo)
            // The start time is keyed by jobId, so job ids must be unique: a duplicate would
            // overwrite an entry and reduce the count of results awaited below.
            startedAt[job.jobId] = System.currentTimeMillis()
            uploads.submit(job)
        }
        // The loop receives exactly one result per entry in startedAt, so each submitted job has
        // to send one result into the channel.
        repeat(startedAt.size) {
            val result = results.receive()
            // The duration counts from submission and so includes time spent queued. For example,
            // a job submitted at 1000 whose result arrives at 1450 gives 450 ms.
            val duration = System.currentTimeMillis() - startedAt.getValue(result.jobId)
            EventHealthReportJob(
                RemoteEventRepository.Companion.RemoteEventRepositoryFactory.getInstance(), result.jobId, duration, result
            ).doJob()
        }
        coroutineContext.cancelChildren() // ends the uploads' WorkerManager
        database.close()
        Result.success()
    }
}
