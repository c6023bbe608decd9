package com.renvotro.midnightmessenger.ui

/**
 * A theme as received: its name, accent and surface colors, and [wallpaperAssetHash], the key
 * of the wallpaper asset, or null for a color-only look.
 */
data class SharedTheme(
    val name: String,
    val accentArgb: Long,
    val surfaceArgb: Long,
    val wallpaperAssetHash: String?,
)
