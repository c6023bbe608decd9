/*
 * Turns a message's retention preset and timestamps into a visibility state, and collects the ids
 * of messages due for deletion.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Duration
import java.time.Instant

object PrivateMessageLifecyclePolicy {
  fun visibility(
    message: PrivateMessageLifecycle,
    now: Instant,
  ): PrivateMessageVisibility {
    val retention = message.preset.retention()
    // The shared vanishing check runs first, and its DeleteNow result overrides any countdown
    // computed below.
    if (VanishingMessagePolicy.mustDeleteLocally(
        retention,
        message.sentAt,
        message.openedAt,
        now,
      )
    ) {
      return PrivateMessageVisibility.DeleteNow
    }

    // Only timed presets have a deadline; an unopened VanishAfterRead message has none yet and
    // stays Visible.
    val deleteAt = when (retention) {
      MessageRetention.Keep, MessageRetention.ViewOnce -> null
      is MessageRetention.VanishAfterRead -> message.openedAt?.plus(retention.delay)
      is MessageRetention.VanishAfterSend -> message.sentAt.plus(retention.delay)
    }
    // Remaining time is clamped at zero, so a deadline five seconds past gives a countdown of zero
    // rather than a negative duration.
    return deleteAt?.let {
      PrivateMessageVisibility.Countdown(
        it,
        Duration.between(now, it).coerceAtLeast(Duration.ZERO),
      )
    } ?: PrivateMessageVisibility.Visible
  }

  fun expiredIds(
    messages: List<PrivateMessageLifecycle>,
    now: Instant,
  ): List<String> {
    // More than 10,000 messages throws IllegalArgumentException.
    require(messages.size <= 10_000)
    // Repeated ids appear once, in ascending order.
    return messages.asSequence()
      .filter { visibility(it, now) is PrivateMessageVisibility.DeleteNow }
      .map { it.messageId }
      .distinct()
      .sorted()
      .toList()
  }
}
