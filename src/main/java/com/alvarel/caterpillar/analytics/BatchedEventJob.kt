/*
 * Uploads one stored event batch and settles the record by the result: success deletes it, failure
 * increments its retry count, and the result is returned either way.
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.Gson
import java.util.UUID

internal class BatchedEventJob (
    private val record: BatchedEventRecord,
    private val dao: EventBatchDao,
    private val sessionInfo: SessionInfo,
    private val repo: RemoteEventRepository
): BatchJob {

    /**
     * Each job object gets a fresh id, used both in the request body and in the post call; a
     * record retried through a new job gets a new id.
     */
    val jobId = UUID.randomUUID().toString()

    override suspend fun doJob(): JobResult {
        // With no appKey the raw payload is posted as is; otherwise it is parsed into HoneycombSignal
        // objects and sent with device, geo and app info.
        val response = when (record.appKey) {
            null -> repo.postRecord(
                jobId = jobId,
                record = AppendBatchRequestV0(jobId = jobId, payload = record.payload)
            )

            else -> {
                // If the payload is not valid JSON for this list, Gson throws, and the record is
                // neither deleted nor retried here.
                val events = Gson().fromJson<List<HoneycombSignal>>(
                    record.payload,
                    EventListTypeToken().type
                )
                repo.postPayload(
                    appKey = record.appKey,
                    jobId = jobId,
                    request = AppendBatchRequest(
                        jobId = jobId,
                        events = events,
                        device = sessionInfo.deviceLog,
                        geoLog = sessionInfo.geoLog,
                        appInfo = sessionInfo.appInfo
                    )
                )
            }
        }

        when(response) {
            is JobResult.JobSuccess -> {
                dao.delete(record)
            }
            is JobResult.JobFailure -> {
                dao.incrementRetry(record.id)
            }
        }
        return response
    }
}
