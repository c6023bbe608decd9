package com.renvotro.midnightmessenger.signal

/**
 * A classified pointer gesture on the globe.
 */
enum class GlobeGesture { TAP, DOUBLE_TAP, LONG_PRESS }
