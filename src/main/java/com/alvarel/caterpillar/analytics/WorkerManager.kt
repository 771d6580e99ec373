/*
 * Runs submitted batch jobs on a fixed pool of reusable workers. A dispatcher coroutine pairs each
 * queued batch with a free worker from the bounded tasks channel and runs the batch in a child
 * coroutine. That coroutine then sends the result to the optional results channel and returns the
 * worker to the pool, so at most workerCount batches run at once.
 */
package com.alvarel.caterpillar.analytics

import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class WorkerManager(
    private val scope: CoroutineScope, workerCount: Int, results: Channel<JobResult>?
) {
    private val tasks = Channel<Worker>(workerCount)
    private val items = Channel<BatchJob>(Channel.UNLIMITED)
    private val workers = ArrayList<Job>()

    init {
        scope.launch {
            repeat(workerCount) {
                scope.launch {
                    tasks.send(Worker())
                }
            }
            while (true) {
                val batch = items.receive()
                // Suspends until a worker is free, which caps how many batches run at once.
                val worker = tasks.receive()
                val job = launch {
                    val result = worker.process(batch)
                    // A separate coroutine keeps a slow results consumer from delaying the
                    // worker's return to the pool.
                    scope.launch {
                        results?.send(result)
                    }
                    // Hand the worker back to the pool once its batch is done
                    scope.launch {
                        tasks.send(worker)
                    }
                }
                // Finished jobs are pruned so the list keeps only jobs that may still be running.
                workers.removeAll { it.isCompleted }
                workers.add(job)
            }
        }
    }

    suspend fun submit(job: BatchJob) {
        // Does not suspend, because the items channel is unlimited.
        items.send(job)
    }
}

internal class Worker {
    suspend fun process(job: BatchJob): JobResult = job.doJob()
}
