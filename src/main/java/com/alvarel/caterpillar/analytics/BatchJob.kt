/*
 * One unit of queued work that suspends until it yields a JobResult.
 */
package com.alvarel.caterpillar.analytics

interface BatchJob {
    suspend fun doJob(): JobResult
}
