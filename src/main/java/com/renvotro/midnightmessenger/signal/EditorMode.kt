package com.renvotro.midnightmessenger.signal

/**
 * Which editing tool is open.
 */
internal enum class EditorMode { NONE, CROP, FILTER, DRAW, TEXT, STICKERS, TRIM, COVER, BLUR }
