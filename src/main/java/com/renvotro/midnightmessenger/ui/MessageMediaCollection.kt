/*
 * Flattens a thread's MMS messages into a newest-first list of media entries with duplicates
 * removed, wrapped in a MessageMediaIndex. select builds that index and queries it with default
 * paging.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.carrier.MmsMediaReference
import com.renvotro.midnightmessenger.data.DisplayMessage

object MessageMediaCollection {
    const val MAX_ITEMS = 1_000
    const val PAGE_SIZE = 100

    fun select(
        threadId: Long,
        messages: List<DisplayMessage>,
        filter: MessageMediaFilter
    ): MessageMediaPage = index(threadId, messages).select(filter)

    fun index(
        threadId: Long,
        messages: List<DisplayMessage>,
        checkActive: () -> Unit = {}
    ): MessageMediaIndex {
        require(threadId > 0L)
        val result = ArrayList<MessageMediaEntry>()
        val seen = HashSet<Pair<Long, Any?>>()
        // checkActive runs before sorting, per message, per part and at the end, so a throwing
        // callback can stop a long scan.
        checkActive()
        val newestFirst = messages.sortedWith(
            compareByDescending<DisplayMessage> { it.sentAtMillis }.thenBy { it.id }
        )
        for (message in newestFirst) {
            checkActive()
            if (!message.id.startsWith("carrier-mms:")) continue
            // Ids with a non-numeric or non-positive suffix are skipped.
            val mmsId = message.id.substringAfter(':').toLongOrNull()
                ?.takeIf { it > 0L }
                ?: continue
            for (part in message.mms?.parts.orEmpty()) {
                checkActive()
                // The first copy of a repeated MMS id and part id pair is kept, which is the newer
                // one.
                if (!seen.add(mmsId to part.id)) continue
                result += MessageMediaEntry(
                    reference = MmsMediaReference(threadId, mmsId, part),
                    message = message
                )
            }
        }
        checkActive()
        return MessageMediaIndex(result)
    }
}
