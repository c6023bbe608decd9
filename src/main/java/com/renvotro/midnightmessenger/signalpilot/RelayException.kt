package com.renvotro.midnightmessenger.signalpilot

/**
 * A failed home-relay HTTP op. 0 = transport/network error; otherwise HTTP status + relay error code.
 */
open class RelayException(val status: Int, val code: String) : Exception("relay $status $code") {
    /** Worth retrying later: transport failure, relay too busy, or a server-side fault. */
    fun isTransient(): Boolean = status == 0 || status == 429 || status >= 500
    /** A server-side failure carrying one of the [RECIPIENT_ONLY_CODES]. */
    fun isRecipientOnly(): Boolean = status >= 500 && code in RECIPIENT_ONLY_CODES

    companion object {
        /**
         * These count as recipient-only only with a 5xx status, and such failures also satisfy
         * isTransient(); a 4xx with the same code matches neither.
         */
        val RECIPIENT_ONLY_CODES: Set<String> = setOf(
            "home_unreachable", "mailbox_full", "cell_relay_timeout", "cell_relay_busy",
        )
    }
}
