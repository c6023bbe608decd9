package com.renvotro.midnightmessenger.signal

// Linking is a short state machine the dialog walks through; the last state
// shows the verification code returned after the scanned device was linked.
/**
 * Sealed, so a when over the steps must cover every case.
 */
sealed interface LinkStep {
    data object List : LinkStep
    data object Warn : LinkStep
    data object Scan : LinkStep
    data class Code(val code: String) : LinkStep
    /**
     * No button is drawn for Working in either slot, because both when blocks fall through to
     * else.
     */
    data object Working : LinkStep
}
