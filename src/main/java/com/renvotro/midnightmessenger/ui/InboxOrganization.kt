/*
 * Builds inbox rows for a chosen transport and filter, plus a count for every filter, in one pass
 * through selectView, and select returns only the rows. Pinned rows come first. toggle and
 * retainVisible maintain a set of selected conversation ids, capped at MAX_SELECTED.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.data.ChatOptions
import com.renvotro.midnightmessenger.data.DraftPresence
import com.renvotro.midnightmessenger.model.Conversation

/** Filtering, transport filtering, and pinned-first ordering. */
object InboxOrganization {
    /**
     * Once the selection holds this many ids, toggle can still remove ids but adds none.
     */
    const val MAX_SELECTED = 100

    fun select(
        conversations: List<Conversation>,
        options: Map<String, ChatOptions>,
        drafts: Map<String, DraftPresence>,
        filter: InboxFilter,
    ): List<Conversation> = selectView(conversations, options, drafts, filter).rows

    fun selectView(
        conversations: List<Conversation>,
        options: Map<String, ChatOptions>,
        drafts: Map<String, DraftPresence>,
        filter: InboxFilter,
        transport: InboxTransport = InboxTransport.ALL,
        now: Long = 0L,
    ): InboxSelection {
        // Counts cover every filter within the chosen transport, independent of the active filter.
        val counts = InboxFilter.entries.associateWith { 0 }.toMutableMap()
        val pinned = ArrayList<Conversation>()
        val regular = ArrayList<Conversation>()
        for (conversation in conversations) {
            // A null channel keeps every conversation; otherwise only conversations whose security
            // equals it are counted or shown.
            if (transport.channel != null && conversation.security != transport.channel) continue
            // One conversation can raise several counts, e.g. a pinned unread one adds 1 each to
            // ALL, UNREAD and PINNED.
            for (candidate in InboxFilter.entries) {
                if (matches(conversation, drafts, options, now, candidate)) {
                    counts[candidate] = counts.getValue(candidate) + 1
                }
            }
            if (!matches(conversation, drafts, options, now, filter)) continue
            // Each group keeps its input order, and pinned + regular puts all pinned rows first.
            if (options[conversation.id]?.pinned == true) pinned += conversation else regular += conversation
        }
        return InboxSelection((pinned + regular), counts)
    }

    private fun matches(
        conversation: Conversation,
        drafts: Map<String, DraftPresence>,
        options: Map<String, ChatOptions>,
        now: Long,
        filter: InboxFilter,
    ): Boolean = when (filter) {
        InboxFilter.ALL -> true
        InboxFilter.UNREAD -> conversation.unread > 0
        // An UNAVAILABLE draft state also counts as a draft.
        InboxFilter.DRAFTS -> drafts[conversation.id] == DraftPresence.PRESENT ||
            drafts[conversation.id] == DraftPresence.UNAVAILABLE
        InboxFilter.PINNED -> options[conversation.id]?.pinned == true
        // Only ids starting with "carrier:" can match, and muting is judged at now, which defaults
        // to 0.
        InboxFilter.MUTED -> conversation.id.startsWith("carrier:") &&
            options[conversation.id]?.isMuted(now) == true
    }

    fun toggle(selected: Set<String>, id: String): Set<String> = when {
        id in selected -> selected - id
        selected.size >= MAX_SELECTED -> selected
        else -> selected + id
    }

    fun retainVisible(selected: Set<String>, rows: List<Conversation>): Set<String> {
        val visible = rows.mapTo(HashSet()) { it.id }
        // Drops selected ids that are not among the given rows.
        return selected intersect visible
    }
}
