/*
 * Preview settings: optional UTC time, zoom and bubble text, plus flags for fly-home, pulse and
 * expand.
 */
package com.renvotro.midnightmessenger.signal

class GlobePreview(
    val utcMs: Long? = null,
    val zoom: Float? = null,
    val flyHome: Boolean = false,
    val bubble: String? = null,
    val pulse: Boolean = false,
    val expand: Boolean = false,
)
