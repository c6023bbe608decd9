package com.renvotro.midnightmessenger.signalpilot

// One oval region, recorded as fractions of the image: centre (cx, cy) and radii (rx, ry).
data class BlurRegion(
    val cx: Float,
    val cy: Float,
    val rx: Float,
    val ry: Float,
) {
    /**
     * Only finiteness is checked for cx and cy, so the centre may lie outside the image.
     */
    init {
        // All values must be finite and both radii in (0, 1].
        val finite = listOf(cx, cy, rx, ry).all { it.isFinite() }
        require(finite && rx > 0f && ry > 0f && rx <= 1f && ry <= 1f) { "bad blur" }
    }

    // One block of the mosaic, in canvas pixels: a quarter of the smaller radius, at least 6.
    fun blockPx(canvasW: Float, canvasH: Float): Float =
        maxOf(6f, minOf(rx * canvasW, ry * canvasH) / 4f)

    /**
     * Example: a box 0.4 wide gives rx = 0.248. The 0.01 floor lets a zero-width or inverted box
     * still pass the init check.
     */
    companion object {
        // Centred on the given box, with radii scaled from its width and height.
        fun around(left: Float, top: Float, right: Float, bottom: Float): BlurRegion = BlurRegion(
            cx = (left + right) / 2f,
            cy = (top + bottom) / 2f,
            rx = (0.62f * (right - left)).coerceIn(0.01f, 1f),
            ry = (0.70f * (bottom - top)).coerceIn(0.01f, 1f),
        )
    }
}
