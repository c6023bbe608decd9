/*
 * Lists the stored download failure states and narrows any other state to the generic one.
 */
package com.renvotro.midnightmessenger.carrier

object MmsReceiveResult {
    val failures: Set<String> = setOf(
        "DOWNLOAD_FAILED",
        "DOWNLOAD_FAILED_NETWORK",
        "DOWNLOAD_FAILED_SETUP",
        "DOWNLOAD_FAILED_CARRIER",
        "DOWNLOAD_FAILED_READ"
    )

    // Maps platform MMS result codes to stored failure states
    fun failure(code: Int): String = when (code) {
        2, 7 -> "DOWNLOAD_FAILED_SETUP"
        3, 8 -> "DOWNLOAD_FAILED_NETWORK"
        4 -> "DOWNLOAD_FAILED_CARRIER"
        5 -> "DOWNLOAD_FAILED_READ"
        else -> "DOWNLOAD_FAILED"
    }

    /**
     * A null or unlisted state becomes DOWNLOAD_FAILED, so callers only ever get a member of
     * failures.
     */
    fun bounded(state: String?): String = state?.takeIf { it in failures } ?: "DOWNLOAD_FAILED"
}
