package com.renvotro.midnightmessenger.signal

/**
 * What counts as a short clip: a video at most [SHORT_MAX_MS] long and at
 * most [MAX_INLINE_BYTES] large.
 */
object InlineVideoRules {
  /**
   * 60 * 1000 = 60,000 ms. The range check is inclusive, so a clip of exactly one minute is short.
   */
  const val SHORT_MAX_MS = 60 * 1000L
  /**
   * 16 * 1024 * 1024 = 16,777,216 bytes. The L makes it a Long, matching size.
   */
  const val MAX_INLINE_BYTES = 16 * 1024 * 1024L

  /**
   * A video mime type with a known duration of 1 ms up to [SHORT_MAX_MS]
   * and a size of 1 byte up to [MAX_INLINE_BYTES].
   */
  fun isShort(mime: String, durationMs: Long?, size: Long): Boolean {
    // An unknown (null) or zero duration, or a zero size, is never short. The mime prefix match is
    // case-sensitive.
    return mime.startsWith("video/") &&
        durationMs != null && durationMs in 1..SHORT_MAX_MS &&
        size in 1..MAX_INLINE_BYTES
  }

  /** What a tap on an inline video does. */
  enum class Tap {
    /** enable sound in place — the row keeps playing */
    SOUND_ON,
    /** hand off to the full-screen player */
    OPEN_FULL_SCREEN,
  }

  /** Tap turns the sound on for a muted clip playing inline; everything else opens the viewer. */
  fun tap(playingInline: Boolean, muted: Boolean): Tap =
    if (playingInline && muted) Tap.SOUND_ON else Tap.OPEN_FULL_SCREEN

  /**
   * A short clip autoplays unless it is view-once or reduce motion,
   * Battery Saver or Data Saver is on.
   */
  fun autoplays(
    mime: String, durationMs: Long?, size: Long, viewOnce: Boolean, reduceMotion: Boolean, batterySaver: Boolean, dataSaver: Boolean,
  ): Boolean = isShort(mime, durationMs, size) && !viewOnce && !reduceMotion && !batterySaver && !dataSaver
}
