package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.graphics.Color

/**
 * The shield's painted materials. These never become themes: the seal and the carrier card use
 * these fixed colours and every palette tints around them.
 */
object SealColors {

    // The seal body: its shield, rim, seal and mark.
    val ShieldTop = Color(0xFF2E4C78)
    val ShieldBottom = Color(0xFF15263F)
    val Rim = Color(0xFF5E6A75)
    val RimLight = Color(0xFFA7B0B8)
    val Seal = Color(0xFFA8403A)
    val SealDeep = Color(0xFF6E211C)
    val Mark = Color(0xFFFBF7EE)

    /** The seal's own glow. */
    val Glow = Color(0xFF3F7F7A)

    // Encrypted and verified: used by trust marks on painted surfaces.
    val Verified = Color(0xFF4E7A46)
    val VerifiedOnInk = Color(0xFF9DB487)

    // The carrier card's own engraved edge colours.
    val GoldTop = Color(0xFF6FB8AF)
    /**
     * Same value as Glow, so changing only one of them makes the card edge and the seal's glow
     * differ.
     */
    val Gold = Color(0xFF3F7F7A)
    val GoldDeep = Color(0xFF2F6A65)

    /** Refusal. */
    val Warning = Color(0xFFB7791F)

    /**
     * The top tone is lighter than the bottom, in the same order as the ShieldTop and ShieldBottom
     * pair.
     */
    val CarrierTop = Color(0xFF9A958C)
    val CarrierBottom = Color(0xFF66625B)
    val CarrierMark = Color(0xFFF4F3EF)
    /** camelCase names for the same colours, as most callers spell them. */
    val shieldTop: Color get() = ShieldTop
    val shieldBottom: Color get() = ShieldBottom
    val rim: Color get() = Rim
    val rimLight: Color get() = RimLight
    val seal: Color get() = Seal
    val sealDeep: Color get() = SealDeep
    val mark: Color get() = Mark
    val glow: Color get() = Glow
    val verified: Color get() = Verified
    val verifiedOnInk: Color get() = VerifiedOnInk
    val goldTop: Color get() = GoldTop
    val gold: Color get() = Gold
    val goldDeep: Color get() = GoldDeep
    val warning: Color get() = Warning
    val carrierTop: Color get() = CarrierTop
    val carrierBottom: Color get() = CarrierBottom
    val carrierMark: Color get() = CarrierMark
}
