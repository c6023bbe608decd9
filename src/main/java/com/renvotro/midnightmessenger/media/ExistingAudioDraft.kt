/*
 * Pairs an audio payload id with an optional duration in milliseconds.
 */
package com.renvotro.midnightmessenger.media

data class ExistingAudioDraft(val payloadId: String, val durationMillis: Long?)
