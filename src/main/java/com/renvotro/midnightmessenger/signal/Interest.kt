package com.renvotro.midnightmessenger.signal

/**
 * An interest a human can pick. The [label] is what we show; the [emoji]
 * is its glyph; [id] is this client's own stable key.
 */
data class Interest(
  val id: String,
  val label: String,
  val emoji: String,
  /** Whether this is an adult interest. */
  val adult: Boolean = false,
)
