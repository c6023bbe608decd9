/*
 * Defines three plain enum constants (close, record again, remove), with no extra data or
 * behaviour.
 */
package com.renvotro.midnightmessenger.media

enum class VoiceReviewAction { CLOSE, RECORD_AGAIN, REMOVE }
