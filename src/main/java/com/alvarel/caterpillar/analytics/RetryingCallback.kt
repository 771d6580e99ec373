/*
 * Retrofit callback wrapper that re-enqueues a cloned call after a delay on each failure and
 * passes responses straight through.
 */
package com.alvarel.caterpillar.analytics

import android.os.Handler
import android.os.Looper

internal class RetryingCallback<T>(
    private val callback: retrofit2.Callback<T>,
    private val baseDelayMs: Int = 5000, private val maxRetries: Int = 3
) : retrofit2.Callback<T> {
    private var retryCount = 0
    private fun retry(call: retrofit2.Call<T>, callback: retrofit2.Callback<T>) {
        // A Retrofit call can be enqueued only once, so each retry uses a clone.
        call.clone().enqueue(callback)
    }

    override fun onFailure(call: retrofit2.Call<T>, t: Throwable) {
        // With maxRetries 3, the fourth failure goes to the wrapped callback.
        retryCount++
        if (retryCount > maxRetries) {
            callback.onFailure(call, t)
            return
        }
        // Jitter is a random value from 1000 up to 5000 ms.
        val jitter = (Math.random() * 4001 + 1000).toLong()
        val delay = RetryBackoff.backoff(
            baseDelayMs, retryCount, jitter
        )
        // Needs a Looper on the current thread, and passing this keeps retryCount shared across
        // attempts.
        Handler(Looper.myLooper()!!).postDelayed({ retry(call, this) }, delay)
    }

    override fun onResponse(call: retrofit2.Call<T>, response: retrofit2.Response<T>) {
        callback.onResponse(call, response)
    }
}
