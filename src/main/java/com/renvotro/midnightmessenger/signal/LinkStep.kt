package com.renvotro.midnightmessenger.signal

/**
 * Sealed, so a when over the steps must cover every case.
 */
sealed interface LinkStep {
    data object List : LinkStep
    data object Warn : LinkStep
    data object Scan : LinkStep
    data class Code(val code: String) : LinkStep
    data object Working : LinkStep
}
