/*
 * Computes exponential retry delays. For example, base 1000 ms, retry 3 and jitter 50 give 1000
 * shl 2 plus 50, which is 4050 ms.
 */
package com.alvarel.caterpillar.analytics

internal object RetryBackoff {
    /** The delay before retry [retryCount] (from 1): [baseDelayMs] doubled for each earlier retry, plus [jitter]. */
    fun backoff(baseDelayMs: Int, retryCount: Int, jitter: Long): Long =
        (baseDelayMs.toLong() shl (retryCount - 1)) + jitter
}
