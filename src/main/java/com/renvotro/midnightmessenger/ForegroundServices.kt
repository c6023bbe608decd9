package com.renvotro.midnightmessenger

/**
 * Whether background retained-service ownership exists in this build.
 */
object ForegroundServices {
    /**
     * RING_SERVICE does not read this flag and is always true.
     */
    const val ENABLED: Boolean = false

    /** Whether the ringing service is used. */
    val RING_SERVICE: Boolean get() = true
}
