/*
 * Reports how another job went by posting one event_health_report signal. The signal carries the
 * job's duration and a success or failure flag, is serialized as a one-element JSON list, and is
 * sent through postRecord.
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.Gson

internal class EventHealthReportJob(
    private val repo: RemoteEventRepository,
    private val jobId: String,
    private val duration: Long,
    private val result: JobResult,
) : BatchJob {
    /**
     * The result is tagged with the fixed label event_health_report_job, while jobId travels
     * inside the request.
     */
    override suspend fun doJob(): JobResult = repo.postRecord(
        "event_health_report_job",
        AppendBatchRequestV0(jobId, Gson().toJson(
            listOf(
                HoneycombSignal(
                    event = "event_health_report",
                    sid = "",
                    params = mapOf(
                        "duration" to duration.toString(),
                        "result" to if (result is JobResult.JobSuccess) "success" else "failure",
                    )
                )
            )
        ))
    )
}
