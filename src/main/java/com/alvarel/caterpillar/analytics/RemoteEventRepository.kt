/*
 * Posts event batches over Retrofit and turns the asynchronous callback into a suspended
 * JobResult. Each post suspends on a cancellable continuation and enqueues the call behind
 * RetryingCallback. The inner callback then resumes the coroutine with the result. One DEFAULT
 * instance is shared through the factory.
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.JsonObject
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class RemoteEventRepository(private val retrofitClient: HoneyCombClient) : JobRepository {
    override suspend fun postRecord(jobId: String, record: AppendBatchRequestV0): JobResult =
        suspendCancellableCoroutine {
            retrofitClient
                .createService()
                .postEvent(
                    appId = record.toJsonMd5(),
                    body = record.toEncodedJson().toRequestBody("text/plain".toMediaType() )
                )
                .enqueue(RetryingCallback(ResponseCallback(it, jobId)))
        }

    override suspend fun postPayload(
        appKey: String,
        jobId: String,
        request: AppendBatchRequest
    ): JobResult = suspendCancellableCoroutine {
        // encrypt yields the IV as hex plus the ciphertext. The IV is sent in the appKey slot and
        // the real app key in appId, while the body is a JSON object whose payload property holds
        // only the ciphertext.
        val (ivHex, encryptedPayload) = PayloadEncryptor.encrypt(appKey, request.toJson())
        val payload = JsonObject()
        payload.addProperty("payload", encryptedPayload)
        retrofitClient
            .createService()
            .postEvent(appKey = ivHex, appId = appKey, body = payload.toString().toRequestBody("text/plain".toMediaType()))
            .enqueue(RetryingCallback(ApiCallback(it, jobId)))
    }

    /**
     * Resumes the continuation exactly once per call, with requestTag as the job id of the result.
     */
    class ResponseCallback(
        private val continuation: CancellableContinuation<JobResult>,
        private val requestTag: String,
    ) : Callback<Void> {

        /**
         * Only a successful HTTP status counts as success; an error status, like a transport
         * failure passed to onFailure, becomes JobFailure.
         */
        override fun onResponse(call: Call<Void>, response: Response<Void>) {
            continuation.resumeWith(Result.success(
                if (response.isSuccessful) JobResult.JobSuccess(requestTag) else JobResult.JobFailure(requestTag)
            ))
        }

        override fun onFailure(call: Call<Void>, t: Throwable) {
            continuation.resumeWith(Result.success(JobResult.JobFailure(requestTag)))
        }
    }

    companion object {
        /**
         * Built once when the companion is first used, so every factory caller shares this
         * instance and its HoneyCombClient.
         */
        val DEFAULT = RemoteEventRepository(HoneyCombClient())
        object RemoteEventRepositoryFactory {
            fun getInstance(): RemoteEventRepository = DEFAULT
        }
    }
}
