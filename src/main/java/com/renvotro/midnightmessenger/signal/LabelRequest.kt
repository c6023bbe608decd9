package com.renvotro.midnightmessenger.signal

/** A label that wants a place near its marker at ([x], [y]): its size and how far to keep from the marker. */
class LabelRequest(
    val key: String,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val gap: Float,
)
