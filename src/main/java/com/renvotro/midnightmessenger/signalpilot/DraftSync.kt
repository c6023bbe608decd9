package com.renvotro.midnightmessenger.signalpilot

/** The draft-sync rules, kept pure. */
object DraftSync {

    /** Debounce before a draft goes out. */
    const val DEBOUNCE_MS = 1_500L

    /** How long a Send stays undoable. */
    const val UNDO_MS = 10_000L

    /**
     * How far ahead another device's clock is tolerated before we clamp it; `device` breaks
     * the remaining ties.
     */
    const val CLOCK_SKEW_MS = 120_000L

    /** Upper bound on the number of chats synced. */
    const val MAX_CHATS = 200

    /** A version stamp: who edited when, and which device. */
    data class Stamp(val edited: Long, val device: Int)

    /** What to do with text that just arrived from another of our devices. */
    enum class Apply {
        IGNORE,     // older or same — the local state wins
        APPLY,
        /**
         * The chat is open with the composer holding text: keep what they are typing and
         * show a note instead.
         */
        APPLY_WITH_NOTE,
    }

    /**
     * Should `incoming` replace `local`? Last-write-wins by edit time, with the device id
     * breaking exact ties so the two devices converge. A timestamp from the future is not
     * trusted past [CLOCK_SKEW_MS].
     */
    fun newer(incoming: Stamp, local: Stamp?, now: Long): Boolean {
        if (local == null) return true
        // Only the incoming stamp is clamped, so a far-future clock cannot win forever. With now =
        // 1_000, an edit stamped 500_000 counts as 121_000.
        val edited = incoming.edited.coerceAtMost(now + CLOCK_SKEW_MS)
        // On an exact time tie, the lower device id wins, so both devices make the same choice.
        return edited > local.edited || (edited == local.edited && incoming.device < local.device)
    }

    /**
     * The whole policy in one answer. Identical text is always a no-op.
     */
    fun apply(
        incoming: Stamp,
        incomingText: String,
        local: Stamp?,
        localText: String,
        chatOpen: Boolean,
        now: Long,
    ): Apply {
        // Staleness is checked before text equality, so an older stamp is ignored even when its
        // text differs.
        if (!newer(incoming, local, now)) return Apply.IGNORE
        if (incomingText == localText) return Apply.IGNORE
        // A whitespace-only composer counts as empty, so the draft is applied without a note.
        return if (chatOpen && localText.isNotBlank()) {
            Apply.APPLY_WITH_NOTE
        } else {
            Apply.APPLY
        }
    }

    /** A draft for something that isn't an account or a group id is dropped. */
    fun validChat(chat: String): Boolean = AccountId.isValid(chat) || GROUP_ID.matches(chat)

    /**
     * Only lowercase hex matches, so an uppercase group id is rejected.
     */
    private val GROUP_ID = "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$".toRegex()
}
