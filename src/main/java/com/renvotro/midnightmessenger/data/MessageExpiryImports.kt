/*
 * Runs resumable, paged expiry passes over carrier history for each conversation and remembers
 * where every unfinished pass stopped. Storage is read once on first use and cached in entries,
 * and it is written back only when the map changes. step derives a cutoff from the chat's
 * retention settings and asks load for one page in since..cutoff, starting from any saved cursor.
 * A continuation cursor is saved, and a page without one clears the entry. retainCurrentTimers
 * drops the positions of chats that are gone or whose retention settings changed.
 */
package com.renvotro.midnightmessenger.data

import com.renvotro.midnightmessenger.carrier.SmsHistoryCursor
import com.renvotro.midnightmessenger.carrier.SmsHistoryPage
import kotlin.ranges.LongRange

class MessageExpiryImports(
    private val storage: MessageExpiryCursorStorage,
    private val load: suspend (String, SmsHistoryCursor?, LongRange) -> SmsHistoryPage,
) {
    private var entries: Map<String, MessageExpiryPosition>? = null

    fun retainCurrentTimers(options: Map<String, ChatOptions>) {
        val previous = entries ?: storage.read().also { entries = it }
        val current = previous.filter { (id, position) ->
            val option = options[id]
            option != null &&
                option.localRetentionMillis == position.duration &&
                option.localRetentionSince == position.since
        }
        if (current != previous) storage.write(current)
        entries = current
    }

    suspend fun step(id: String, options: ChatOptions, now: Long) {
        if (!MessageExpiryCursorCodec.validId(id) || options.localRetentionMillis <= 0L) return
        if (now < options.localRetentionMillis) return
        val ceiling = now - options.localRetentionMillis
        if (ceiling < options.localRetentionSince) return
        val previous = entries ?: storage.read().also { entries = it }
        // A saved position is reused only if it has the same timer and its through does not pass
        // the new ceiling; otherwise a fresh pass starts from ceiling with no cursor.
        val pending = previous[id]?.takeIf {
            it.duration == options.localRetentionMillis &&
                it.since == options.localRetentionSince &&
                it.through <= ceiling
        }
        val through = pending?.through ?: ceiling
        val page = load(
            id,
            pending?.before,
            options.localRetentionSince..through,
        )
        require(page.imported in 0..100)
        // A continuation cursor is only valid after a full page and must move strictly backwards.
        val next = page.next?.also {
            require(page.imported == 100)
            require(pending == null || olderThan(it, pending.before))
        }
        val updated = previous.toMutableMap().apply {
            if (next == null) remove(id) else put(
                id,
                MessageExpiryPosition(
                    duration = options.localRetentionMillis,
                    since = options.localRetentionSince,
                    through = through,
                    before = next,
                ),
            )
        }.toMap()
        if (updated != previous) storage.write(updated)
        entries = updated
    }

    companion object {
        /**
         * Orders cursors by date, then by transport order, then by providerId.
         */
        fun olderThan(a: SmsHistoryCursor, b: SmsHistoryCursor): Boolean =
            compareValuesBy(a, b, { it.date }, { it.transport.order }, { it.providerId }) < 0
    }
}
