package com.renvotro.midnightmessenger.wallet

/**
 * Non-negative fixed-decimal integer for internal authorization and fee math.
 */
@JvmInline
value class DustMicros(val value: Long) {
    /**
     * Rejects negatives with IllegalArgumentException, so every instance holds zero or more.
     */
    init { require(value >= 0L) }
}
