/*
 * Outcome of an archive batch: stamps of changed rows, a skipped count, and the direction.
 */
package com.renvotro.midnightmessenger.data

data class ArchiveBatchResult(
    val changed: List<ArchiveStamp>,
    val skipped: Int,
    val archived: Boolean,
) {
    /**
     * Reports only counts, keeping ids out of logs.
     */
    override fun toString(): String = "ArchiveBatchResult(changed=${changed.size}, skipped=$skipped)"
}
