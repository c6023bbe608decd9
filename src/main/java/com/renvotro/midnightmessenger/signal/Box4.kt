package com.renvotro.midnightmessenger.signal

/** A rectangle as four bare floats: left, top, right, bottom. */
class Box4(val l: Float, val t: Float, val r: Float, val b: Float) {
    // Overlap test, with this box widened by [pad] on every side.
    fun hits(o: Box4, pad: Float = 0f) = l - pad < o.r && o.l < r + pad && t - pad < o.b && o.t < b + pad
    /**
     * True when this box's centre is within 1.5 of (x, y) on both axes.
     */
    fun centredOn(x: Float, y: Float) = Math.abs((l + r) / 2f - x) <= 1.5f && Math.abs((t + b) / 2f - y) <= 1.5f
}
