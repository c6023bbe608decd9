package com.renvotro.midnightmessenger.signalpilot

/**
 * Which relay sends must NOT raise the recipient's notification.
 *
 * The rule lives here, out of the transport, so it can be tested without a
 * socket.
 */
object RelayQuietSends {
    /** Set on the calling thread for the exact duration of one delivery. */
    val quietSend: ThreadLocal<Boolean> = ThreadLocal()

    inline fun <T> quietly(quiet: Boolean, block: () -> T): T {
        val before = quietSend.get()
        quietSend.set(quiet)
        return try {
            block()
        } finally {
            quietSend.set(before)
        }
    }

    /**
     * A control message — or any message to the account's own other device.
     * Everything else is a real message and notifies the recipient.
     */
    fun isQuiet(recipient: String, ownAccount: String, control: Boolean): Boolean =
        control || recipient == ownAccount
}
