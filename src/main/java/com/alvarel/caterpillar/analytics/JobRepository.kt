/*
 * Uploads a batch by job id, either as a V0 record or under an app key.
 */
package com.alvarel.caterpillar.analytics

internal interface JobRepository {
    suspend fun postRecord(jobId: String, record: AppendBatchRequestV0): JobResult
    suspend fun postPayload(appKey: String, jobId: String, request: AppendBatchRequest): JobResult
}
