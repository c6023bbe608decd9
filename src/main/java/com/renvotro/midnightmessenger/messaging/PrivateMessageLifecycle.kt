/*
 * Timing record for one message whose constructor rejects blank or over-256-character ids and an
 * open time before the send time.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Instant

data class PrivateMessageLifecycle(
  val messageId: String,
  val sentAt: Instant,
  val openedAt: Instant?,
  val preset: PrivateRetentionPreset,
) {
  init {
    require(messageId.isNotBlank() && messageId.length <= 256)
    // Opening at exactly the send time is allowed.
    require(openedAt == null || !openedAt.isBefore(sentAt))
  }
}
