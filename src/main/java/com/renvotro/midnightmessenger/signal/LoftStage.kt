package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The Loft's lighting: in paper mode, known colours are swapped for their
 * daylight counterparts.
 */
object LoftStage {

    /**
     * Snapshot state, so anything that reads it during composition recomposes when the lighting
     * flips.
     */
    var paper: Boolean by mutableStateOf(false)

    /**
     * Keys and values are bare 0xRRGGBB without alpha. Several night colours share one paper
     * colour, so the map cannot be reversed.
     */
    val PAPER = mapOf(
        0xEDE4D3 to 0x1C2430,
        0xFBF7EE to 0x1C2430,
        0xF4EEE1 to 0x1C2430,
        0xD3C8B0 to 0x3A3F48,
        0xC9BC9C to 0x5F5B53,
        0xB4A98F to 0x5F5B53,
        0x9C927C to 0x6B665D,
        0x8A7F68 to 0x7F7A71,
        0x9A958C to 0x8C8068,
        0x8A857C to 0x8C8068,
        0x66625B to 0x8C8068,
        0xC9A45C to 0x2F6A65,
        0xDCC28C to 0x2F6A65,
        0xE8D3A4 to 0x2F6A65,
        0xE0B25E to 0xA8740F,
        0x6FB8AF to 0x2F6A65,
        0x8A6A2C to 0x8A6A2C,
        0x9DB4D3 to 0x2F5D9A,
        0x2E4C78 to 0x2F5D9A,
        0x9DB487 to 0x5E8A57,
        0xCDDEBC to 0x3E6A39,
        0xD98A80 to 0x9E3A33,
        0xE58A7E to 0x9E3A33,
        0xF2C9C2 to 0x9E3A33,
        0x15263F to 0xBFD3EC,
        0x121110 to 0xFFFFFF,
        0x1C1A17 to 0xFFFFFF,
        0x27241F to 0xFFFFFF,
        0x0F0E0C to 0xFFFFFF,
        0x141311 to 0xFFFFFF,
        0x0E0D0B to 0xFFFFFF,
        0x1F3A5F to 0xFFFFFF,
        0x1F3350 to 0xFFFFFF,
        0x131D2C to 0xE7F0FA,
        0x0A0E15 to 0xBFD3EC
    )

    /** RGB for a colour according to the current lighting.
     * [rgb] is read as 0xRRGGBB. */
    fun rgb(rgb: Int): Int {
        // Drops the alpha byte in both modes, so 0xFF121110 looks up key 0x121110.
        val k = rgb and 0xFFFFFF
        if (!paper) return k
        return PAPER[k] ?: k // unknown colours pass through untouched
    }
}
