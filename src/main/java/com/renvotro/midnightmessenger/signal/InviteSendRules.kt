package com.renvotro.midnightmessenger.signal

/**
 * Policy for sending invites: sending is undoable for a short while, and from a
 * certain count on the user is asked first.
 */
object InviteSendRules {
    /** How long a sent batch stays undoable. */
    const val UNDO_MS = 5000L
    /** Five or more addressees ask for confirmation; up to four send freely. */
    fun asksFirst(count: Int) = count >= 5
}
