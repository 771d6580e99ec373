/*
 * Bridges a Retrofit Callback<Void> to a suspended coroutine: whichever callback Retrofit invokes
 * resumes the continuation with a JobResult tagged with requestTag, so the caller can tell which
 * request finished.
 */
package com.alvarel.caterpillar.analytics

import com.alvarel.caterpillar.analytics.JobResult.JobFailure
import com.alvarel.caterpillar.analytics.JobResult.JobSuccess
import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume

internal class ApiCallback(
    private val continuation: CancellableContinuation<JobResult>,
    private val requestTag: String
) : Callback<Void> {

    override fun onFailure(call: Call<Void>, t: Throwable) {
        // Network or conversion errors resume with JobFailure carrying the same tag, and the
        // throwable is not passed on.
        continuation.resume(JobFailure(requestTag))
    }

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        // Any non-2xx status counts as failure, so a 500 gives JobFailure(requestTag); the empty
        // Void body is ignored.
        continuation.resume(if (response.isSuccessful) JobSuccess(requestTag) else JobFailure(requestTag))
    }
}
