/*
 * Bundles message rules; the defaults require encryption, keep messages, and allow forwarding and
 * screenshots.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Duration

data class MessagePolicy(
    val encryption: EncryptionRequirement = EncryptionRequirement.REQUIRED,
    val retention: MessageRetention = MessageRetention.Keep,
    val allowForwarding: Boolean = true,
    val allowScreenshots: Boolean = true,
    val editWindow: Duration? = null,
)
