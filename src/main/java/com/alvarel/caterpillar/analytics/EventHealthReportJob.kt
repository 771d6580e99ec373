package com.alvarel.caterpillar.analytics

import com.google.gson.Gson

class EventHealthReportJob(
    private val repo: RemoteEventRepository,
    private val jobId: String,
    private val duration: Long,
    private val result: JobResult,
) : BatchJob {
    /**
     * Sends one signal holding the duration and outcome as strings. Any result that is not
     * JobSuccess is reported as failure.
     */
    override suspend fun reportHealth(): JobResult = repo.postRecord(
        "event_health_report_job",
        AppendBatchRequestV0(jobId, Gson().toJson(
            listOf(
                HoneycombSignal(
                    name = "event_health_report",
                    dataset = "",
                    data = mapOf(
                        "duration" to duration.toString(),
                        "result" to if (result is JobResult.JobSuccess) "success" else "failure",
                    )
                )
            )
        ))
    )
}
