/*
 * Exposes the repository's batch archive call as a suspend function value, reading the repository
 * anew on each call.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.data.ArchiveBatchResult

/** Archives a batch of chats through [MainActivity.inboxRepository]. */
internal class MainActivityOnCreateArchiver(
    private val activity: MainActivity,
) : suspend (Set<String>, Boolean) -> ArchiveBatchResult {
    /**
     * Both arguments pass through unchanged.
     */
    override suspend fun invoke(
        phones: Set<String>,
        archived: Boolean,
    ): ArchiveBatchResult = activity.inboxRepository.archiveBatch(phones, archived)
}
