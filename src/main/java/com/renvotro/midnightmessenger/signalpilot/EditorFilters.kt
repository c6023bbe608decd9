package com.renvotro.midnightmessenger.signalpilot

/**
 * Full-size color grades for the editor stage, as 5x4 ColorMatrix values.
 *
 * Unknown ids fall back to the first filter ("none").
 */
object EditorFilters {

    const val NONE = "none"

    class Filter(val id: String, val label: String, val matrix: FloatArray)

    /** The order in which [ALL] lists the filters. */
    private val ORDER = listOf(
        "none", "vivid", "pop", "warm", "golden", "rose", "cool", "lagoon",
        "midnight", "fade", "film", "mono", "noir",
    )

    /**
     * Built in any order, then reordered by ORDER. getValue throws at class init if ORDER names an
     * id that isn't defined. Ids left out of ORDER are dropped, and a duplicate id keeps its last
     * entry.
     */
    val ALL: List<Filter> = listOf(
        Filter(NONE, "Original", tint(1f, 1f, 1f)),
        Filter("vivid", "Vivid", times(contrast(1.10f), saturation(1.45f))),
        Filter("warm", "Warm", times(tint(1.08f, 1.00f, 0.88f, 6f), saturation(1.10f))),
        Filter("cool", "Cool", times(tint(0.90f, 1.00f, 1.10f), saturation(1.05f))),
        Filter("midnight", "Blue hour", times(tint(0.85f, 0.90f, 1.15f, -6f), saturation(0.80f))),
        Filter("fade", "Fade", times(tint(0.85f, 0.85f, 0.85f, 28f), saturation(0.75f))),
        Filter(
            "film", "Film",
            times(contrast(0.92f), times(tint(1.04f, 1.00f, 0.92f, 14f), saturation(0.85f))),
        ),
        Filter("mono", "Mono", times(contrast(1.08f), saturation(0f))),
        Filter("noir", "Noir", times(contrast(1.30f), saturation(0f))),
        Filter("pop", "Pop", times(contrast(1.18f), saturation(1.25f))),
        Filter("golden", "Golden", times(tint(1.12f, 1.02f, 0.82f, 10f), saturation(1.15f))),
        Filter("rose", "Rose", times(tint(1.08f, 0.94f, 1.00f, 8f), saturation(0.95f))),
        Filter("lagoon", "Lagoon", times(tint(0.92f, 1.04f, 1.08f, -4f), saturation(1.20f))),
    ).associateBy { it.id }.let { byId -> ORDER.map { byId.getValue(it) } }

    val IDS: Set<String> = ALL.map { it.id }.toSet()

    /** The grade for [id]; unknown ids fall back to no-op rather than throwing on a stale draft. */
    fun matrix(id: String): FloatArray = (ALL.firstOrNull { it.id == id } ?: ALL.first()).matrix.copyOf()

    /**
     * The grade for [id] scaled by [strength] in [0,1]: 0 = like no filter at all (the input
     * pixels), 1 = the full look. Each cell lerps from identity, so the shift is affine in the
     * strength. A non-finite strength counts as 1.
     */
    fun matrix(id: String, strength: Float): FloatArray {
        // matrix(id) already returns a copy, so `full` can be returned as is below.
        val full = matrix(id)
        // NaN and infinities give the full look, and out-of-range values are clamped. For example,
        // 1.7 counts as 1.
        val a = if (strength.isFinite()) strength.coerceIn(0f, 1f) else 1f
        if (a == 1f) return full
        // Each cell moves from identity toward the grade. A cell of 1.2 at strength 0.5 gives 1 +
        // 0.2 × 0.5 = 1.1.
        val id20 = tint(1f, 1f, 1f)
        return FloatArray(20) { i -> id20[i] + (full[i] - id20[i]) * a }
    }

    /**
     * The 4x4 form of the grade for [id]: the 5x4 matrix transposed, with each color channel's
     * offset (given in 0..255) folded into its diagonal entry as a fraction.
     */
    fun matrix4(id: String, strength: Float = 1f): FloatArray {
        val m = matrix(id, strength)
        val out = FloatArray(16)
        for (row in 0 until 4) {
            // This transposes the 4x4 part and leaves out the offset column.
            for (col in 0 until 4) out[col * 4 + row] = m[row * 5 + col]
        }
        // Offsets are in 0..255; add them to the diagonal only where a grade has one.
        for (channel in 0 until 3) {
            // The alpha offset is never read. For noir, the offset is 128 × (1 − 1.30) = −38.4,
            // giving a bias of −38.4 / 255 ≈ −0.151.
            val bias = m[channel * 5 + 4] / 255f
            if (bias != 0f) out[channel * 4 + channel] += bias
        }
        return out
    }

    /**
     * Row-major, four rows of five values: the R, G and B multipliers, then alpha, then the
     * offset.
     */
    private fun tint(r: Float, g: Float, b: Float, offset: Float = 0f) = floatArrayOf(
        r, 0f, 0f, 0f, offset,
        0f, g, 0f, 0f, offset,
        0f, 0f, b, 0f, offset,
        0f, 0f, 0f, 1f, 0f,
    )

    /** c=1 identity, c=0 flat mid-grey. */
    private fun contrast(c: Float) = tint(c, c, c, 128f * (1f - c))

    /**
     * Saturation s=0 mono, s=1 identity, s>1 exaggerated, with luma weighting.
     */
    private fun saturation(s: Float): FloatArray {
        // The Rec. 709 luma weights sum to 1, so grey input stays grey at any s.
        val f = 1f - s
        val r = 0.213f * f
        val g = 0.715f * f
        val b = f * 0.072f
        return floatArrayOf(
            r + s, g, b, 0f, 0f,
            r, g + s, b, 0f, 0f,
            r, g, s + b, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        )
    }

    /**
     * 5x4 × 5x4 with [b] applied first: result(v) = a(b(v)). The offset column of the product is
     * offset_a + F_a·offset_b.
     */
    private fun times(a: FloatArray, b: FloatArray) = FloatArray(20).also { out ->
        for (i in 0 until 4) for (j in 0 until 5) {
            // The offset column starts from a's own offset, so a's offset is added only once.
            var sum = if (j == 4) a[i * 5 + 4] else 0f
            // k stops at 3 because b's implied fifth row is (0, 0, 0, 0, 1).
            for (k in 0 until 4) sum += a[i * 5 + k] * b[k * 5 + j]
            out[i * 5 + j] = sum
        }
    }
}
