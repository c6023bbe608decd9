package com.renvotro.midnightmessenger.i18n

/**
 * A still preview of the greeting wall: an optional time into the opening and
 * an optional centred entry.
 */
data class HelloPreview(
    val atMs: Long? = null,
    val centre: String? = null,
)
