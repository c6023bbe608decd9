package com.renvotro.midnightmessenger.signalpilot

import com.renvotro.midnightmessenger.signalpilot.CarrierStickerArt.K
import com.renvotro.midnightmessenger.signalpilot.CarrierStickerArt.L
import com.renvotro.midnightmessenger.signalpilot.CarrierStickerArt.Sticker
import com.renvotro.midnightmessenger.signalpilot.CarrierStickerArt.W
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin

/**
 * Facade over the vector sticker pack in [CarrierStickerArt]: lookups by id
 * and pack, wire-id and alt checks, and the per-layer animation evaluator.
 */
object CarrierStickers {
    val ALL: List<Sticker> get() = CarrierStickerArt.STICKERS

    val IDS: List<String> by lazy { ALL.map { it.id } }

    private val byId: Map<String, Sticker> by lazy { ALL.associateBy { it.id } }

    // Every sticker counts as animated.
    val ANIMATED: Set<String> by lazy { IDS.toSet() }

    fun sticker(id: String): Sticker? = byId[id]

    fun inPack(pack: String): List<String> =
        ALL.filter { it.pack == pack }.map { it.id }

    fun alt(id: String): String? = byId[id]?.alt

    private val FUTURE_ID = Regex("^[a-z0-9]+(-[a-z0-9]+){0,7}$")

    /** Whether [id] has the shape of a sticker wire id, known to this build or not. */
    fun isWireId(id: String): Boolean = id.length <= 40 && FUTURE_ID.matches(id)

    /** A sticker alt is 1..16 chars made only of code points at U+2000 or
     *  above (pictographs, ZWJ sequences); ASCII such as @, digits and
     *  spaces is rejected. */
    fun isAlt(alt: String): Boolean {
        // length counts UTF-16 units, so a pictograph outside the Basic Multilingual Plane uses
        // two of the 16.
        if (alt.isEmpty() || alt.length > 16) return false
        var i = 0
        while (i < alt.length) {
            val cp = alt.codePointAt(i)
            if (cp < 0x2000) return false
            i += Character.charCount(cp)
        }
        return true
    }

    /**
     * Phase in `[0,1)` of a 2400 ms loop at the given `timeMs`.
     */
    fun phase(timeMs: Long): Double {
        val periodMs = 2400L
        // Kotlin's % keeps the sign of timeMs, so the second modulo folds negatives into range:
        // -600 becomes 1800, giving phase 0.75.
        val local = ((timeMs % periodMs) + periodMs) % periodMs
        return local.toDouble() / periodMs.toDouble()
    }

    /**
     * Value of waveform [w] at `x`, measured in cycles.
     */
    private fun wave(w: W, x: Double): Double = when (w) {
        // Ramps from 0 to just under 1 each cycle; floor keeps this true for negative x.
        W.SAW -> x - floor(x)
        W.SIN -> sin(2.0 * PI * x)
        // Positive half of the sine only, resting at 0 for the second half of each cycle.
        W.HOP -> max(0.0, sin(2.0 * PI * x))
    }

    /**
     * Matrices are [a, b, c, d, tx, ty] with x' = a·x + c·y + tx and y' = b·x + d·y + ty; the
     * product applies n first, then m.
     */
    private fun mul(
        m: DoubleArray,
        n: DoubleArray,
    ): DoubleArray = doubleArrayOf(
        m[0] * n[0] + m[2] * n[1],
        m[1] * n[0] + m[3] * n[1],
        m[0] * n[2] + m[2] * n[3],
        m[1] * n[2] + m[3] * n[3],
        m[0] * n[4] + m[2] * n[5] + m[4],
        m[1] * n[4] + m[3] * n[5] + m[5],
    )

    /**
     * Moves the pivot to the origin, applies n, then moves it back, so rotation and scaling leave
     * (px, py) fixed.
     */
    private fun about(
        px: Double,
        py: Double,
        n: DoubleArray,
    ): DoubleArray = mul(
        mul(doubleArrayOf(1.0, 0.0, 0.0, 1.0, px, py), n),
        doubleArrayOf(1.0, 0.0, 0.0, 1.0, -px, -py),
    )

    /**
     * Compute the affine matrix and alpha for a layer [L] at time `u`.
     * Returns a 7-element array: `[a, b, c, d, tx, ty, alpha]`.
     */
    fun evaluate(
        sticker: Sticker,
        layer: L,
        u: Double,
        still: Boolean = false,
    ): DoubleArray {
        var m = doubleArrayOf(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)
        var alpha = 1.0
        // A still layer keeps the identity matrix and only its own alpha.
        if (!still) {
            for (gi in layer.groups) {
                for (anim in sticker.groups[gi]) {
                    val x = anim.f * u + anim.o
                    val fraction = wave(anim.w, x)
                    val amount = anim.v * fraction
                    val px = anim.px
                    val py = anim.py
                    // Each step is multiplied on the right, so list order matters: a later
                    // animation acts on points before the earlier ones. ROT amounts are degrees.
                    when (anim.k) {
                        K.TX -> m = mul(m, doubleArrayOf(1.0, 0.0, 0.0, 1.0, amount, 0.0))
                        K.TY -> m = mul(m, doubleArrayOf(1.0, 0.0, 0.0, 1.0, 0.0, amount))
                        K.ROT -> {
                            val a = amount * PI / 180.0
                            val c = cos(a)
                            val s = sin(a)
                            m = mul(m, about(px, py, doubleArrayOf(c, s, -s, c, 0.0, 0.0)))
                        }
                        K.SC -> {
                            val k = 1.0 + amount
                            m = mul(m, about(px, py, doubleArrayOf(k, 0.0, 0.0, k, 0.0, 0.0)))
                        }
                        K.SX -> m = mul(m, about(px, py, doubleArrayOf(1.0 + amount, 0.0, 0.0, 1.0, 0.0, 0.0)))
                        K.SY -> m = mul(m, about(px, py, doubleArrayOf(1.0, 0.0, 0.0, 1.0 + amount, 0.0, 0.0)))
                        // Alpha factors multiply, and a partial product may leave [0, 1]; only the
                        // final value is clamped.
                        K.A -> alpha *= 1.0 + amount
                    }
                }
            }
        }
        val out = DoubleArray(7)
        out[0] = m[0]; out[1] = m[1]
        out[2] = m[2]; out[3] = m[3]
        out[4] = m[4]; out[5] = m[5]
        out[6] = (layer.alpha * alpha).coerceIn(0.0, 1.0)
        return out
    }
}
