/*
 * Builds a BatchedEventJob for a stored record, always using the shared default remote repository.
 */
package com.alvarel.caterpillar.analytics

internal fun BatchedEventRecord.createWorker(dao: EventBatchDao, sessionInfo: SessionInfo) = BatchedEventJob(this, dao, sessionInfo,
    RemoteEventRepository.Companion.RemoteEventRepositoryFactory.getInstance()
)
