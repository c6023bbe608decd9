package com.renvotro.midnightmessenger

/**
 * Compile-time identity of a CarrierMSG build.
 */
object Distribution {
    /** Build variant name. */
    const val NAME = "full"

    /** Whether wallet sections exist in this build. */
    const val WALLET = true

    /** Copy shown where payments are blocked in this build. */
    const val PAYMENTS_UNAVAILABLE =
        "Payments aren't available in this version of CarrierMSG."

    /** Whether [raw] is a payment link this build accepts. */
    fun isPayLink(raw: String?): Boolean = raw?.trim()?.let {
        // Null gives false. Surrounding whitespace is trimmed first, then a case-sensitive prefix
        // check runs, so any text after either prefix is accepted.
        it.startsWith("https://messenger.example/pay#") ||
            it.startsWith("midnightselect://pay")
    } ?: false

    /**
     * Resolve a requested section against this build; every section exists
     * here, so the request is returned unchanged.
     */
    fun section(requested: String): String = requested
}
