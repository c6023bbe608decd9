package com.renvotro.midnightmessenger.signal

/**
 * Shield health. [UNKNOWN] is used when it can't be determined, rather than claiming it is healthy.
 */
enum class ShieldState { ACTIVE, STANDBY, FALLBACK, UNKNOWN }
