package com.renvotro.midnightmessenger.signal

/**
 * The chat camera's looks — each maps onto an entry of
 * [com.renvotro.midnightmessenger.signalpilot.EditorFilters]. Pure data, no Android types.
 * Grain is applied as a real pixel change via [grain].
 */
object CameraLooks {
    enum class Look(
        val id: String,
        /** The [com.renvotro.midnightmessenger.signalpilot.EditorFilters] entry this reuses. */
        val filterId: String,
    ) {
        NATURAL("natural", "none"),
        WARM("warm", "warm"),
        BLACK_AND_WHITE("bw", "mono"),

        /** The existing "film" filter, plus deterministic noise at capture. */
        GRAIN("grain", "film"),
    }

    val DEFAULT = Look.NATURAL

    /**
     * A null or unknown id falls back to NATURAL.
     */
    fun fromId(id: String?): Look = Look.entries.firstOrNull { it.id == id } ?: DEFAULT

    /** The color matrix to preview with and to bake into the capture, or null = untouched. */
    fun matrix(look: Look): FloatArray? =
        if (look == Look.NATURAL) null else com.renvotro.midnightmessenger.signalpilot.EditorFilters.matrix(look.filterId)

    fun hasGrain(look: Look): Boolean = look == Look.GRAIN

    /** Per-channel grain amplitude (± this many levels). */
    const val GRAIN_AMOUNT = 22

    /**
     * Applies deterministic monochrome noise in place to ARGB pixels. Seeded so a given
     * frame always grains the same way.
     */
    fun grain(pixels: IntArray, seed: Long, amount: Int = GRAIN_AMOUNT) {
        // Also keeps span positive, since nextInt throws for a negative amount.
        if (amount <= 0) return
        val rnd = java.util.Random(seed)
        val span = amount * 2 + 1
        for (i in pixels.indices) {
            val p = pixels[i]
            // n is uniform in -amount..amount; with the default 22, span is 45 and n runs -22..22.
            val n = rnd.nextInt(span) - amount
            // ushr keeps alpha unsigned, and alpha is never noised.
            val a = p ushr 24
            // The same n goes to red, green and blue, which keeps the noise monochrome; coerceIn
            // clamps overflow, so 250 + 22 stays 255.
            val rr = (((p shr 16) and 0xFF) + n).coerceIn(0, 255)
            val gg = (((p shr 8) and 0xFF) + n).coerceIn(0, 255)
            val bb = ((p and 0xFF) + n).coerceIn(0, 255)
            pixels[i] = (a shl 24) or (rr shl 16) or (gg shl 8) or bb
        }
    }

    /** A press shorter than this is a photo; held is a video. */
    const val HOLD_MS = 300L

    /** Hard ceiling on one recording. */
    val MAX_VIDEO_MS = 30_000L

    enum class Press { PHOTO, VIDEO, NONE }

    /**
     * Decides what a press was. A release under [HOLD_MS] is a photo; anything longer is a
     * video. A cancelled press shorter than [HOLD_MS] becomes a no-op.
     */
    fun press(heldMs: Long, released: Boolean, cancelled: Boolean): Press = when {
        // Cancel is checked before release, so a cancelled long press, or one neither released nor
        // cancelled, still yields VIDEO.
        cancelled && heldMs < HOLD_MS -> Press.NONE
        released && heldMs < HOLD_MS -> Press.PHOTO
        else -> Press.VIDEO
    }
}
