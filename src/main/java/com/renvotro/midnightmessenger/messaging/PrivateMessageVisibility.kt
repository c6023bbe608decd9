/*
 * Three visibility outcomes for a private message: shown, delete now, or a countdown holding its
 * deletion instant and remaining time.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Duration
import java.time.Instant

sealed interface PrivateMessageVisibility {

    data object Visible : PrivateMessageVisibility

    data object DeleteNow : PrivateMessageVisibility

    data class Countdown(
        val deleteAt: Instant,
        val remaining: Duration,
    ) : PrivateMessageVisibility
}
