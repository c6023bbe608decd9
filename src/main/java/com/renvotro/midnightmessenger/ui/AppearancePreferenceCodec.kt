/*
 * Converts appearance settings to and from a flat string map, and scales the UI and text for the
 * device. Missing or unknown keys fall back to defaults. colorMode and colorModeChosen both read
 * "colorMode" and "colorModeChoice", so a map without the choice marker still resolves. encode
 * always writes the marker, so a later decode takes the chosen or default branch.
 */
package com.renvotro.midnightmessenger.ui

/** Converts appearance preferences to and from string maps. */
object AppearancePreferenceCodec {
    const val CHOSEN = "chosen"
    const val DEFAULT = "default"
    const val LARGE_TEXT_FONT_SCALE = 1.5f
    const val MIN_LAYOUT_WIDTH_DP = 320f

    /**
     * The match ignores case, and a null or unknown key gives MIDNIGHT, so decode and encode store
     * accentKey as a lowercase known name.
     */
    fun accent(key: String?): ThemeAccent =
        ThemeAccent.entries.firstOrNull { it.name.equals(key, ignoreCase = true) }
            ?: ThemeAccent.MIDNIGHT

    /**
     * Booleans are true only for the exact string "true". Density and uiSize must match case
     * exactly, while accent, interfaceStyle and colorMode ignore case.
     */
    fun decode(values: Map<String, String>): AppearancePreferences = AppearancePreferences(
        accentKey = accent(values["accent"]).name.lowercase(),
        density = InterfaceDensity.entries.firstOrNull { it.name == values["density"] }
            ?: InterfaceDensity.COMFORTABLE,
        largerText = values["largerText"] == "true",
        reduceMotion = values["reduceMotion"] == "true",
        highContrast = values["highContrast"] == "true",
        interfaceStyle = InterfaceStyle.entries.firstOrNull {
            it.name.equals(values["interfaceStyle"], true)
        } ?: InterfaceStyle.MIDNIGHT,
        colorMode = colorMode(values),
        colorModeChosen = colorModeChosen(values),
        uiSize = UiSize.entries.firstOrNull { it.name == values["uiSize"] }
            ?: UiSize.DEFAULT,
        littleMoments = LittleMoments.from(values["littleMoments"]),
        communityLayout = CommunityLayout.from(values["communityLayout"]),
    )

    private fun colorMode(values: Map<String, String>): ColorMode {
        val stored = ColorMode.entries.firstOrNull {
            it.name.equals(values["colorMode"], ignoreCase = true)
        }
        // Without a marker, only a stored LIGHT or SYSTEM is kept and any other stored mode
        // becomes SYSTEM.
        return when (values["colorModeChoice"]) {
            CHOSEN -> stored ?: ColorMode.SYSTEM
            DEFAULT -> ColorMode.SYSTEM
            else -> when (stored) {
                ColorMode.LIGHT, ColorMode.SYSTEM -> stored
                else -> ColorMode.SYSTEM
            }
        }
    }

    /** Without an explicit choice, a stored LIGHT or SYSTEM mode counts as chosen. */
    private fun colorModeChosen(values: Map<String, String>): Boolean = when (values["colorModeChoice"]) {
        CHOSEN -> true
        DEFAULT -> false
        else -> ColorMode.entries.firstOrNull {
            it.name.equals(values["colorMode"], ignoreCase = true)
        }.let { it == ColorMode.LIGHT || it == ColorMode.SYSTEM }
    }

    fun encode(value: AppearancePreferences): Map<String, String> = mapOf(
        "accent" to accent(value.accentKey).name.lowercase(),
        "density" to value.density.name,
        "largerText" to value.largerText.toString(),
        "reduceMotion" to value.reduceMotion.toString(),
        "highContrast" to value.highContrast.toString(),
        "interfaceStyle" to value.interfaceStyle.name,
        "colorMode" to value.colorMode.name,
        "colorModeChoice" to if (value.colorModeChosen) CHOSEN else DEFAULT,
        "uiSize" to value.uiSize.name,
        "littleMoments" to value.littleMoments.name,
        "communityLayout" to value.communityLayout.name,
    )

    /** Tapers the size factor as the system font scale grows, capped by the screen width, never below 1. */
    fun uiScale(size: UiSize, systemFontScale: Float, screenWidthDp: Int): Float {
        // comfort drops from 1 to 0 as the font scale goes from 1.25 to 1.75. A scale of 1.0 gives
        // 1.5, clamped to 1, and 1.5 gives 0.5.
        val comfort = ((1.75f - systemFontScale) / 0.5f).coerceIn(0f, 1f)
        // With a size factor of 1.2 and comfort 0.5, factor is 1 + 0.2 × 0.5 = 1.1.
        val factor = 1f + (size.factor - 1f) * comfort
        // A width of 360dp gives a limit of 1.125. A width of zero or less leaves factor uncapped.
        val layoutLimit = if (screenWidthDp > 0) {
            screenWidthDp / MIN_LAYOUT_WIDTH_DP
        } else {
            factor
        }
        return factor.coerceAtMost(layoutLimit).coerceAtLeast(1f)
    }

    /**
     * With largerText, a system scale of 1.2 becomes 1.5, which isLargeText counts as large.
     */
    fun fontScale(systemScale: Float, largerText: Boolean): Float =
        systemScale * if (largerText) 1.25f else 1f

    fun isLargeText(fontScale: Float): Boolean = fontScale >= LARGE_TEXT_FONT_SCALE
}
