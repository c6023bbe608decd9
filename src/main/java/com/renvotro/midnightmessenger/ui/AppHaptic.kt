package com.renvotro.midnightmessenger.ui

/** The app-wide haptic vocabulary. Call sites choose one of these constants rather than a raw haptic primitive. */
enum class AppHaptic { SELECT, SENT, RECEIVED, LONG_PRESS, SUCCESS, ERROR }
