/*
 * Holds one window of attachments out of a larger total, starting at offset, and derives paging
 * flags, a range label and an attachment's gallery position from that window alone.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.carrier.MmsMediaReference

data class MessageMediaPage(
    val entries: List<MessageMediaEntry>,
    val total: Int,
    val offset: Int = 0
) {
    val hasPrevious: Boolean get() = offset > 0
    /**
     * The sum is done in Long so it cannot overflow Int. For example, offset 20 with 10 entries
     * and a total of 35 gives 30 < 35, so there is a next page.
     */
    val hasNext: Boolean get() = entries.isNotEmpty() && offset.toLong() + entries.size < total

    /**
     * With offset 20 and 10 entries of 35, the label reads "21–30 of 35 attachments".
     */
    val rangeLabel: String
        get() = if (total == 0) {
            "No attachments"
        } else {
            "${offset + 1}–${offset + entries.size} of $total attachments"
        }

    /**
     * Matches on thread, message and part id rather than object equality. The number is 1-based
     * and counts only this page, so previous is null on the first entry and next is null on the
     * last.
     */
    fun position(reference: MmsMediaReference): MediaGalleryPosition? {
        val index = entries.indexOfFirst { entry ->
            entry.reference.threadId == reference.threadId &&
                entry.reference.messageId == reference.messageId &&
                entry.reference.part.id == reference.part.id
        }
        if (index < 0) return null

        return MediaGalleryPosition(
            number = index + 1,
            count = entries.size,
            previous = entries.getOrNull(index - 1)?.reference,
            next = entries.getOrNull(index + 1)?.reference
        )
    }
}
