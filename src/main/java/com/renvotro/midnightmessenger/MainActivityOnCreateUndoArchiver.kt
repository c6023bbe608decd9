/*
 * Reverses an archive batch by handing its result back to the activity's inbox repository.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.data.ArchiveBatchResult

/** Undoes a batch returned by [MainActivityOnCreateArchiver]. */
internal class MainActivityOnCreateUndoArchiver(
    private val activity: MainActivity,
) : suspend (ArchiveBatchResult) -> Int {
    /**
     * Returns whatever Int the repository reports.
     */
    override suspend fun invoke(result: ArchiveBatchResult): Int =
        activity.inboxRepository.undoArchiveBatch(result)
}
