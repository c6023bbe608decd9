@file:JvmName("CellGlobeKt")

package com.renvotro.midnightmessenger.signal

import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.sin

fun hash64(id: String): Long {
    var h = 1125899906842597L
    for (c in id) h = h * 31 + c.code
    // Overflow wraps; the xor-shifts mix high bits into the low 32 read below.
    h = h xor (h ushr 29)
    h *= -5435081209227447693L
    return h xor (h ushr 32)
}

fun cellLatLon(id: String, regionLat: Double?, regionLon: Double?): Pair<Float, Float> {
    val h = hash64(id)
    // u and v come from separate 16-bit slices, each in 0..1.
    val u = (h and 0xffff).toFloat() / 65535f
    val v = ((h ushr 16) and 0xffff).toFloat() / 65535f
    return if (regionLat != null && regionLon != null) {
        // Scatter radius 2 to 6 degrees around the region.
        val rDeg = 2f + v * 4f
        val lat = (regionLat.toFloat() + rDeg * sin(u * 2f * Math.PI.toFloat())).coerceIn(-85f, 85f)
        // Longitude offset widens with latitude so the scatter stays round on the globe.
        val cosLat = cos(Math.PI.toFloat() * lat / 180f).coerceAtLeast(0.2f)
        var lon = regionLon.toFloat() + rDeg * cos(u * 2f * Math.PI.toFloat()) / cosLat
        if (lon > 180f) lon -= 360f
        if (lon < -180f) lon += 360f
        lat to lon
    } else {
        (-45f + u * 105f) to (-180f + v * 360f)
    }
}
fun packetsFor(messages: Int?): Int {
    if (messages == null || messages <= 0) return 0
    // 5 messages give 1, 10 give 2, 160 give 6; under 5 clamps to 1.
    return (log2(messages / 5f).toInt() + 1).coerceIn(1, 6)
}
// Log curve over the message count: any activity sits at least on the 0.15
// floor, and 200 messages reach the ceiling.
fun activityStrength(messages: Int?): Float {
    if (messages == null || messages <= 0) return 0f
    return (ln(messages / 5f + 1f) / ln(41f)).coerceIn(0.15f, 1f)
}
/**
 * 3.6 seconds with no activity, down to 1.4 at full strength.
 */
fun packetPeriodSeconds(messages: Int?): Float = 3.6f - 2.2f * activityStrength(messages)
