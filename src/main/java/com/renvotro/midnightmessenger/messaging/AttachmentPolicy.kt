/*
 * Attachment settings that default to HD photos and video, no preserved metadata, and stripped
 * location.
 */
package com.renvotro.midnightmessenger.messaging

data class AttachmentPolicy(
    val photoQuality: MediaQuality = MediaQuality.HD,
    val videoQuality: MediaQuality = MediaQuality.HD,
    val preserveMetadata: Boolean = false,
    val stripLocationMetadata: Boolean = true
)
