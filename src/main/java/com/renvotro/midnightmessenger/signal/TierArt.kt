/*
 * Maps a verification tier number to its display art: a rung colour, a medal (ribbon stripes, a
 * light/deep metal pair and a motif number), and name and step string resources. `color` and
 * `medal` clamp any Int into 1..10 before indexing their ten-entry lists, so out-of-range tiers
 * get the nearest end rung. `nameRes` and `stepRes` send every value outside 1..9 to tier 10's
 * strings instead.
 */
package com.renvotro.midnightmessenger.signal

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.SealColors

/**
 * Colours, medals and string resources for the ten verification tiers.
 */
object TierArt {

    val MEDALLION_TOP = SealColors.shieldTop
    val MEDALLION_BOTTOM = SealColors.shieldBottom

    /** Each tier's own colour, rungs 1..10. */
    private val COLORS = listOf(
        Color(0xFFD9D2C3),
        Color(0xFFC08A5A),
        Color(0xFFD98A80),
        Color(0xFF9DB487),
        Color(0xFFE6E1D6),
        Color(0xFFB7C9A4),
        Color(0xFF9DB4D3),
        Color(0xFFE6CB86),
        Color(0xFFC9A45C),
        Color(0xFFF2DFA6),
    )

    /**
     * Holds the same ARGB value as rung 3 in COLORS.
     */
    val VIOLET = Color(0xFFD98A80)

    /**
     * Shares SealColors.shieldBottom with MEDALLION_BOTTOM.
     */
    internal val ink = SealColors.shieldBottom

    /**
     * Private palette the ribbon lists in MEDALS and LOFT_KEEPER are built from.
     */
    private val NAVY = Color(0xFF1F3A5F)
    private val BRASS = SealColors.rim
    private val WAX = SealColors.seal
    private val WAX_DEEP = SealColors.sealDeep
    private val SAGE = SealColors.verified
    private val SAGE_LIGHT = SealColors.verifiedOnInk
    private val AIRMAIL = Color(0xFF2D4E7E)
    private val AIRMAIL_LIGHT = Color(0xFF9DB4D3)
    private val PARCHMENT = SealColors.mark
    private val GREY = SealColors.carrierTop
    private val GOLD_TOP = SealColors.goldTop

    /**
     * Metal pairs used by MEDALS: PEWTER on rung 1, BRONZE on 2–3, SILVER on 4–6, BRASS_METAL on
     * 7–9 and GOLD on 10.
     */
    val PEWTER = Metal(Color(0xFFE6E1D6), Color(0xFF7A848D))
    val BRONZE = Metal(Color(0xFFC08A5A), Color(0xFF6E4A2A))
    val SILVER = Metal(SealColors.mark, SealColors.carrierTop)
    val BRASS_METAL = Metal(SealColors.rimLight, SealColors.goldDeep)
    val GOLD = Metal(Color(0xFFF2DFA6), SealColors.goldDeep)

    /** 1..10 -> the colour of that rung. */
    fun color(tier: Int): Color = COLORS[tier.coerceIn(1, 10) - 1]

    /**
     * In every medal shown here the ribbon has five stripes, mirrored around the middle one.
     */
    class Medal(
        val ribbon: List<Color>, // the cloth the medal hangs on
        val metal: Metal,
        val motif: Int,          // which glyph is cut into it
    )

    class Metal(
        val light: Color,
        val deep: Color,
    )

    /** 1..10 -> the medal shown at that rung. */
    fun medal(tier: Int): Medal = MEDALS[tier.coerceIn(1, 10) - 1]

    /**
     * Index i holds rung i+1, and the list must keep exactly ten entries for the clamped lookup in
     * `medal`; for example, medal(12) clamps to 10 and reads index 9, the GOLD medal.
     */
    private val MEDALS = listOf(
        Medal(listOf(GREY, PARCHMENT, GREY, PARCHMENT, GREY), PEWTER, 1),
        Medal(listOf(AIRMAIL, PARCHMENT, WAX, PARCHMENT, AIRMAIL), BRONZE, 2),
        Medal(listOf(WAX, WAX_DEEP, BRASS, WAX_DEEP, WAX), BRONZE, 3),
        Medal(listOf(SAGE, BRASS, SAGE, BRASS, SAGE), SILVER, 4),
        Medal(listOf(NAVY, BRASS, NAVY, BRASS, NAVY), SILVER, 5),
        Medal(listOf(SAGE, PARCHMENT, SAGE, PARCHMENT, SAGE), SILVER, 6),
        Medal(listOf(AIRMAIL_LIGHT, AIRMAIL, PARCHMENT, AIRMAIL, AIRMAIL_LIGHT), BRASS_METAL, 7),
        Medal(listOf(GOLD_TOP, SAGE, GOLD_TOP, SAGE, GOLD_TOP), BRASS_METAL, 8),
        Medal(listOf(NAVY, SAGE, BRASS, SAGE, NAVY), BRASS_METAL, 9),
        Medal(listOf(SAGE, WAX, SAGE, WAX, SAGE), GOLD, 10),
    )

    /**
     * A medal outside the ten rungs; same metal and motif as rung 9.
     */
    val LOFT_KEEPER = Medal(
        listOf(SAGE, NAVY, BRASS, NAVY, SAGE),
        BRASS_METAL,
        9,
    )

    /**
     * Unlike `color`, there is no clamping here: nameRes(0) gives ver_tier_name_10 while color(0)
     * gives rung 1's colour.
     */
    @StringRes
    fun nameRes(tier: Int): Int = when (tier) {
        1 -> R.string.ver_tier_name_1
        2 -> R.string.ver_tier_name_2
        3 -> R.string.ver_tier_name_3
        4 -> R.string.ver_tier_name_4
        5 -> R.string.ver_tier_name_5
        6 -> R.string.ver_tier_name_6
        7 -> R.string.ver_tier_name_7
        8 -> R.string.ver_tier_name_8
        9 -> R.string.ver_tier_name_9
        else -> R.string.ver_tier_name_10
    }

    /**
     * Uses the same mapping as `nameRes`, so a tier's name and step always come from the same
     * rung.
     */
    @StringRes
    fun stepRes(tier: Int): Int = when (tier) {
        1 -> R.string.ver_tier_step_1
        2 -> R.string.ver_tier_step_2
        3 -> R.string.ver_tier_step_3
        4 -> R.string.ver_tier_step_4
        5 -> R.string.ver_tier_step_5
        6 -> R.string.ver_tier_step_6
        7 -> R.string.ver_tier_step_7
        8 -> R.string.ver_tier_step_8
        9 -> R.string.ver_tier_step_9
        else -> R.string.ver_tier_step_10
    }
}
