/*
 * Checks a shared theme's name, colours and optional wallpaper hash in that order, returning the
 * first failing decision, or ALLOW.
 */
package com.renvotro.midnightmessenger.ui

object SafeThemeImportPolicy {
    fun evaluate(theme: SharedTheme): ThemeImportDecision = when {
        theme.name.isBlank() || theme.name.length > 40 -> ThemeImportDecision.INVALID_NAME
        theme.accentArgb !in 0..0xFFFF_FFFFL || theme.surfaceArgb !in 0..0xFFFF_FFFFL -> ThemeImportDecision.INVALID_COLOR
        // A present hash must be exactly 64 lowercase hex characters, so uppercase fails.
        theme.wallpaperAssetHash != null && !Regex("[a-f0-9]{64}").matches(theme.wallpaperAssetHash) -> ThemeImportDecision.INVALID_ASSET_HASH
        else -> ThemeImportDecision.ALLOW
    }

    fun permitsExecutableContent(): Boolean = false
}
