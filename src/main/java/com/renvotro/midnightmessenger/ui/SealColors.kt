package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.graphics.Color

/**
 * The shield's painted materials. These never become themes: the seal and the carrier card use
 * these fixed colours and every palette tints around them.
 */
object SealColors {

    // The seal body: its shield, rim, seal and mark.
    val shieldTop = Color(0xFF2E4C78)
    val shieldBottom = Color(0xFF15263F)
    val rim = Color(0xFF5E6A75)
    val rimLight = Color(0xFFA7B0B8)
    val seal = Color(0xFFA8403A)
    val sealDeep = Color(0xFF6E211C)
    val mark = Color(0xFFFBF7EE)

    /** The seal's own glow. */
    val glow = Color(0xFF3F7F7A)

    // Encrypted and verified: used by trust marks on painted surfaces.
    val verified = Color(0xFF4E7A46)
    val verifiedOnInk = Color(0xFF9DB487)

    // The carrier card's own engraved edge colours.
    val goldTop = Color(0xFF6FB8AF)
    /**
     * Same value as Glow, so changing only one of them makes the card edge and the seal's glow
     * differ.
     */
    val gold = Color(0xFF3F7F7A)
    val goldDeep = Color(0xFF2F6A65)

    /** Refusal. */
    val warning = Color(0xFFB7791F)

    /**
     * The top tone is lighter than the bottom, in the same order as the ShieldTop and ShieldBottom
     * pair.
     */
    val carrierTop = Color(0xFF9A958C)
    val carrierBottom = Color(0xFF66625B)
    val carrierMark = Color(0xFFF4F3EF)
}
