package com.renvotro.midnightmessenger.signal

// Coarse progress step for a helper state; states not listed map to null.
enum class VerifyStep {
    OPENED,
    RECEIVED,
    PROVING,
    CHECKING;

    companion object {
        /**
         * "verifying" and "verified" both map to CHECKING. A null or unknown state gives null.
         */
        fun of(state: String?): VerifyStep? = when (state) {
            "pending" -> OPENED
            "received" -> RECEIVED
            "verifying", "verified" -> CHECKING
            "generating" -> PROVING
            else -> null
        }
    }
}
