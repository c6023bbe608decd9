package com.renvotro.midnightmessenger.carrier

object MmsHttpTransportPolicy {
    const val TIMEOUT_MILLIS = 30_000
    const val MAX_RESPONSE_BYTES = 1_000_000

    /** Only a 2xx answer from the MMSC counts as accepted. */
    fun isSuccessful(statusCode: Int): Boolean = statusCode in 200..299
}
