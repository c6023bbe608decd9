package com.renvotro.midnightmessenger.signal

/** One background star; position in [0,1] of the drawn rect. */
data class SkyStar(val x: Float, val y: Float, val size: Float, val phase: Float, val glow: Float)
