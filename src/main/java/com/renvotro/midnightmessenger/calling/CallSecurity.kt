package com.renvotro.midnightmessenger.calling

/**
 * The two routes a call can take.
 */
enum class CallSecurity {
    PRIVATE,
    /** An ordinary phone-network call. */
    CARRIER,
}
