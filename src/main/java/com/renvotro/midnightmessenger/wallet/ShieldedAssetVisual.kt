/*
 * Display styling for an asset; only accentSeed lacks a default.
 */
package com.renvotro.midnightmessenger.wallet

data class ShieldedAssetVisual(
    val shieldGlyph: ShieldGlyph = ShieldGlyph.LOCKED_SHIELD,
    val accentSeed: String,
    val privacyLabel: String = "Shielded"
)
