package com.renvotro.midnightmessenger.signal

/**
 * Private, so usable only within this file.
 */
private enum class StopKind { END, CELL }
