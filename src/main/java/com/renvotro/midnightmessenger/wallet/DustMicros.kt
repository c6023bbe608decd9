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

    operator fun compareTo(other: DustMicros): Int = value.compareTo(other.value)

    /** The difference; a larger [other] is rejected, as every instance is zero or more. */
    operator fun minus(other: DustMicros): DustMicros = DustMicros(value - other.value)
}
