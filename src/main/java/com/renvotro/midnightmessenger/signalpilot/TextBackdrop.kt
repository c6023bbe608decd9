package com.renvotro.midnightmessenger.signalpilot

/**
 * Backdrop style drawn behind text.
 */
enum class TextBackdrop { NONE, SOLID, SOFT }
