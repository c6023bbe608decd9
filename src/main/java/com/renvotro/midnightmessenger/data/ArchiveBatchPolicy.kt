/*
 * Validates archive batch ids and decides whether an archive change may still be undone.
 */
package com.renvotro.midnightmessenger.data

object ArchiveBatchPolicy {
    const val MAX_BATCH = 100

    fun validate(ids: Set<String>) {
        // Rejects empty sets, more than 100 ids, and any blank id.
        require(ids.isNotEmpty() && ids.size <= MAX_BATCH && ids.none(String::isBlank))
    }

    /**
     * Undo is allowed only if the row still matches the stamp's id, the expected archived flag and
     * the same updatedAtMillis, so any later edit blocks it.
     */
    fun mayUndo(row: ConversationEntity?, stamp: ArchiveStamp, archived: Boolean): Boolean =
        row != null && row.id == stamp.id && row.archived == archived &&
            row.updatedAtMillis == stamp.updatedAtMillis
}
