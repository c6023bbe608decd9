package com.renvotro.midnightmessenger.signalpilot

/**
 * The carrier sticker pack: placeholder art, one solid shape a sticker in a colour of its own,
 * each with a small loop animation, in a 100-unit design square. [CarrierStickers] looks them up
 * and evaluates the animation; signal/CarrierStickerDraw draws them.
 */
object CarrierStickerArt {
    /** What an animation step moves: translate x/y, rotate (degrees), scale, scale x/y, alpha. */
    enum class K { TX, TY, ROT, SC, SX, SY, A }

    /** The step's waveform over one cycle: a ramp, a sine, or the sine's upper half. */
    enum class W { SAW, SIN, HOP }

    /**
     * One animation step: [k] by [v] times the waveform [w] at `f·u + o` cycles, about the pivot
     * ([px], [py]).
     */
    class Anim(val k: K, val w: W, val f: Double, val o: Double, val v: Double, val px: Double = 50.0, val py: Double = 50.0)

    /** One drawn layer: SVG path data [d] filled with [color] (0xRRGGBB), moved by the animation [groups] it names. */
    class L(val d: String, val color: Long, val groups: List<Int>, val alpha: Double = 1.0, val outline: Boolean = true)

    /** A sticker: its wire [id], [pack], emoji [alt], layers, and the animation groups the layers refer to. */
    class Sticker(val id: String, val pack: String, val alt: String, val layers: List<L>, val groups: List<List<Anim>>)

    private const val CIRCLE = "M50 14 A36 36 0 1 1 49.9 14 Z"
    private const val SQUARE = "M18 18 H82 V82 H18 Z"
    private const val DIAMOND = "M50 10 L90 50 L50 90 L10 50 Z"
    private const val TRIANGLE = "M50 12 L90 86 H10 Z"
    private const val HEART = "M50 86 L14 50 A18 18 0 0 1 50 26 A18 18 0 0 1 86 50 Z"
    private const val STAR = "M50 8 L61 38 L93 38 L67 57 L77 89 L50 70 L23 89 L33 57 L7 38 L39 38 Z"
    private const val ENVELOPE = "M12 26 H88 V76 H12 Z"
    private const val HOUSE = "M50 12 L88 44 V88 H12 V44 Z"

    private val BOUNCE = listOf(Anim(K.TY, W.HOP, 1.0, 0.0, -10.0))
    private val SWAY = listOf(Anim(K.ROT, W.SIN, 1.0, 0.0, 10.0, 50.0, 86.0))
    private val PULSE = listOf(Anim(K.SC, W.SIN, 1.0, 0.0, 0.08))
    private val SPIN = listOf(Anim(K.ROT, W.SAW, 1.0, 0.0, 360.0))
    private val BLINK = listOf(Anim(K.A, W.SIN, 1.0, 0.25, -0.3))

    private fun one(id: String, pack: String, alt: String, d: String, color: Long, moves: List<Anim>) =
        Sticker(id, pack, alt, listOf(L(d, color, listOf(0))), listOf(moves))

    val STICKERS: List<Sticker> = listOf(
        one("cherami-hello", "cherami", "\uD83D\uDC4B", CIRCLE, 0x5B8DEF, SWAY),
        one("cherami-love", "cherami", "\u2764\uFE0F", HEART, 0xE5484D, PULSE),
        one("cherami-yes", "cherami", "\u2705", SQUARE, 0x30A46C, BOUNCE),
        one("mail-letter", "mail", "\u2709\uFE0F", ENVELOPE, 0xF5A524, BOUNCE),
        one("mail-sent", "mail", "\uD83D\uDCE8", TRIANGLE, 0x8E4EC6, SWAY),
        one("mail-stamp", "mail", "\uD83D\uDCEE", DIAMOND, 0x12A594, PULSE),
        one("lofts-home", "lofts", "\uD83C\uDFE0", HOUSE, 0xD6409F, BOUNCE),
        one("lofts-signal", "lofts", "\uD83D\uDCE1", CIRCLE, 0x0090FF, BLINK),
        one("lofts-key", "lofts", "\uD83D\uDD11", DIAMOND, 0xAB6400, SWAY),
        one("party-star", "party", "\u2B50", STAR, 0xFFC53D, SPIN),
        one("party-pop", "party", "\uD83C\uDF89", TRIANGLE, 0xE54666, BOUNCE),
        one("party-balloon", "party", "\uD83C\uDF88", CIRCLE, 0x46A758, SWAY),
    )
}
