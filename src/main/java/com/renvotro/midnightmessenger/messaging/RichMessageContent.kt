/*
 * Models the kinds of content a message can carry; media variants refer to an encrypted attachment
 * by id string rather than holding its bytes.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Duration
import java.time.Instant

/**
 * Sealed, so a when over these seven variants can be exhaustive without an else branch.
 */
sealed interface RichMessageContent {
    data class Text(val body: String) : RichMessageContent
    data class Photo(val encryptedAttachmentId: String, val quality: MediaQuality) : RichMessageContent
    data class Video(val encryptedAttachmentId: String, val quality: MediaQuality, val duration: Duration) : RichMessageContent
    data class VoiceNote(val encryptedAttachmentId: String, val duration: Duration) : RichMessageContent
    data class File(val encryptedAttachmentId: String, val displayName: String) : RichMessageContent
    data class Location(val latitude: Double, val longitude: Double, val expiresAt: Instant?) : RichMessageContent
    data class Poll(val question: String, val options: List<String>, val anonymous: Boolean) : RichMessageContent
}
