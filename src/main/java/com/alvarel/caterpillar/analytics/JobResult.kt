/*
 * Outcome of a batch job, success or failure, tagged with a job id.
 */
package com.alvarel.caterpillar.analytics

sealed class JobResult(val jobId: String) {
    class JobSuccess(jobId: String) : JobResult(jobId)
    class JobFailure(jobId: String) : JobResult(jobId)
}
