/*
 * Holds one complete colour scheme, seventeen colour roles plus a light flag, and defines the two
 * fixed schemes, Paper and Night, as companion values. Because it is a data class, two schemes are
 * equal when every field matches, and copy can derive a variant with a few roles changed.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.graphics.Color

/**
 * The Cher Ami palette: a light paper scheme and a dark night scheme.
 */
data class CherAmiColors(
    val light: Boolean,
    val background: Color,
    val surface: Color,
    val raised: Color,
    val text: Color,
    val muted: Color,
    val hairline: Color,
    val outline: Color,
    val primary: Color,
    val onPrimary: Color,
    val brass: Color,
    val wax: Color,
    val airmail: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
    val shadow: Color,
) {
    companion object {
        /**
         * Colours are 0xAARRGGBB literals. Every role except shadow is fully opaque. The shadow
         * reuses the text colour's RGB at alpha 0x1F, which gives a faint tint.
         */
        val Paper = CherAmiColors(
            light = true,
            background = Color(0xFFF4F3EF),
            surface = Color(0xFFFFFFFF),
            raised = Color(0xFFECEAE5),
            text = Color(0xFF1C1B1F),
            muted = Color(0xFF5B6670),
            hairline = Color(0xFFE2E3E0),
            outline = Color(0xFF7A848D),
            primary = Color(0xFF1F3A5F),
            onPrimary = Color.White,
            brass = Color(0xFF2F6A65),
            wax = Color(0xFF9E3A33),
            airmail = Color(0xFF2D4E7E),
            success = Color(0xFF3E6A39),
            warning = Color(0xFF8A5A00),
            error = Color(0xFFA8403A),
            shadow = Color(0x1F1C1B1F),
        )

        /**
         * Primary, brass and text share one light value, and onPrimary equals the background. The
         * transparent shadow means this scheme draws no visible shadow.
         */
        val Night = CherAmiColors(
            light = false,
            background = Color(0xFF0F1620),
            surface = Color(0xFF162030),
            raised = Color(0xFF1F2B3D),
            text = Color(0xFFE6E8EB),
            muted = Color(0xFFA7B0B8),
            hairline = Color(0xFF263347),
            outline = Color(0xFF6E7C8C),
            primary = Color(0xFFE6E8EB),
            onPrimary = Color(0xFF0F1620),
            brass = Color(0xFFE6E8EB),
            wax = Color(0xFFD98A80),
            airmail = Color(0xFF9DB4D3),
            success = Color(0xFF9DB487),
            warning = Color(0xFFE0B25E),
            error = Color(0xFFE8877D),
            shadow = Color.Transparent,
        )
    }
}
