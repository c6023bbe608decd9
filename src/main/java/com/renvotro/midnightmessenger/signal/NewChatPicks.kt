package com.renvotro.midnightmessenger.signal

/**
 * The picks in the new-chat flow: it turns taps on the find list into the
 * right chat action, enforces group limits, and builds a group name.
 *
 * Immutable: every mutation returns a new value.
 */
data class NewChatPicks(val ids: List<String> = emptyList()) {

    val count: Int get() = ids.size
    fun contains(id: String): Boolean = id in ids

    /** True once the picks reach the group cap (you excluded). */
    val full: Boolean get() = ids.size >= MAX_OTHERS

    /**
     * Toggle one pick from a tap: not picked → add; picked → remove.
     * Blank/own ids and adds beyond the cap are ignored.
     */
    fun toggle(id: String, me: String?): NewChatPicks {
        if (id.isBlank() || id == me) return this
        // Removal is checked before the cap, so a full selection can still shrink.
        if (id in ids) return NewChatPicks(ids - id)
        if (full) return this
        return NewChatPicks(ids + id)
    }

    /**
     * Adds when not picked, is a no-op when already picked — and, unlike
     * [toggle], never removes.
     */
    fun add(id: String, me: String?): NewChatPicks =
        if (id in ids) this else toggle(id, me)

    fun remove(id: String): NewChatPicks = NewChatPicks(ids - id)

    /**
     * What the current picks lead to.
     * 0 picks → nothing. 1 pick → their 1-1 chat. 2+ picks → a group.
     */
    sealed interface Action {
        data object None : Action
        data class Chat(val accountId: String) : Action
        data class Group(val memberIds: List<String>) : Action
    }

    val action: Action
        get() = when (ids.size) {
            0 -> Action.None
            1 -> Action.Chat(ids[0])
            else -> Action.Group(ids)
        }

    /**
     * A single tap on the find list opens the clicked person's chat directly
     * only outside group mode and with an empty selection; otherwise the tap
     * becomes a pick.
     */
    fun tapOpensChat(groupMode: Boolean): Boolean = !groupMode && ids.isEmpty()

    companion object {
        /** The largest group, you included. */
        const val GROUP_LIMIT = 50
        /** The cap as picks — the creator counts as one member. */
        const val MAX_OTHERS = GROUP_LIMIT - 1
        const val NAME_MAX = 64

        /** How long after the last keystroke a handle is looked up. */
        const val LOOKUP_DELAY_MS = 450L

        /** The suggested group name: each member's handle (trimmed, without a
         *  leading "@"), comma-joined in order, stopping before [NAME_MAX] is
         *  exceeded. If even the first handle is too long, it is clipped. */
        fun suggestedName(names: List<String>): String {
            val handles = names
                .map { it.trim().removePrefix("@") }
                .filter { it.isNotEmpty() }
            var name = ""
            for (h in handles) {
                val next = if (name.isEmpty()) h else "$name, $h"
                // The loop stops at the first overflow, so a shorter handle later in the list is
                // never tried. For example, "ann" and "bob" give "ann, bob", 8 characters.
                if (next.length > NAME_MAX) break
                name = next
            }
            // The name stays empty only when the first handle alone exceeds NAME_MAX, or when no
            // handles are left, which gives "".
            return name.ifEmpty { handles.firstOrNull()?.take(NAME_MAX).orEmpty() }
        }

        /**
         * Seeds a group builder from a chat: the chat peer first, then the
         * [added] members. "me", blanks and duplicates are dropped and the list
         * is capped at [MAX_OTHERS]. Returns `null` unless there are at least
         * two members and the peer is still the first one.
         */
        fun groupFromChat(peer: String, added: List<String>, me: String?): List<String>? {
            val members = (listOf(peer) + added)
                .filter { it.isNotBlank() && it != me }
                .distinct()
                .take(MAX_OTHERS)
            // The peer is filtered out when it is blank or equals me; the first-member check then
            // fails and the result is null, so a chat with oneself never seeds a group.
            return if (members.size >= 2 && members.first() == peer) members else null
        }
    }
}
