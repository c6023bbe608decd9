package com.renvotro.midnightmessenger.signal

/**
 * View-once media state: the key can be opened once and is then erased, or it
 * expires unopened after [EXPIRY_MS].
 */
class ViewOnceMedia(
    val receivedAt: Long,
    key: ByteArray,
) {
    /**
     * Kept as a private copy so the caller's array is never zeroed or changed through this object.
     */
    private var key: ByteArray? = key.copyOf()

    enum class State { UNOPENED, OPEN, OPENED, EXPIRED }
    var state: State = State.UNOPENED
        private set

    /** The label shown for the media in its current state. */
    val label: String get() = when (state) {
        State.UNOPENED, State.OPEN -> "View once"
        State.OPENED -> "Opened"
        State.EXPIRED -> "Expired"
    }

    /**
     * Only an unopened key expires; one held OPEN stays until [close].
     */
    fun expireIfDue(now: Long): Boolean { if (state == State.UNOPENED && now >= receivedAt + EXPIRY_MS) { erase(); state = State.EXPIRED; return true }; return false }

    /** Returns a copy of the key the first time; afterwards, or once expired, null. */
    fun open(now: Long): ByteArray? { expireIfDue(now); if (state != State.UNOPENED) return null; state = State.OPEN; return key?.copyOf() }
    /**
     * Closing also works from UNOPENED: the key is erased and the state becomes OPENED without
     * having been opened.
     */
    fun close() { if (state != State.OPEN && state != State.UNOPENED) return; erase(); state = State.OPENED }

    fun hasKey(): Boolean = key != null
    private fun erase() { key?.fill(0); key = null }

    companion object {
        /** 14 days. */
        const val EXPIRY_MS = 14L * 24 * 60 * 60 * 1000
        const val SENDER_LABEL = "View once · Sent"

        const val TOGGLE_HELP =
            "View once: they can open it one time, then it's erased. Older CarrierMSG versions may keep it."

        /** View-once media may not be forwarded. */
        const val canForward: Boolean = false
    }
}
