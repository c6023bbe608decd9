package com.renvotro.midnightmessenger.messaging

import java.time.Duration

/**
 * The closed set of message-retention intents.
 */
sealed interface RetentionDuration {
    /**
     * Sealed, so a when over these three cases needs no else branch.
     */
    data object ViewOnce : RetentionDuration
    data class Timed(val duration: Duration) : RetentionDuration
    data object KeepForever : RetentionDuration
}
