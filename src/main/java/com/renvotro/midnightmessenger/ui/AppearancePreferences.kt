package com.renvotro.midnightmessenger.ui

/** User-selected appearance settings. */
data class AppearancePreferences(
    val accentKey: String = "midnight",
    val density: InterfaceDensity = InterfaceDensity.COMFORTABLE,
    val largerText: Boolean = false,
    val reduceMotion: Boolean = false,
    val highContrast: Boolean = false,
    val interfaceStyle: InterfaceStyle = InterfaceStyle.MIDNIGHT,
    val colorMode: ColorMode = ColorMode.SYSTEM,
    val colorModeChosen: Boolean = false,
    val uiSize: UiSize = UiSize.DEFAULT,
    val littleMoments: LittleMoments = LittleMoments.GENTLE,
    val communityLayout: CommunityLayout = CommunityLayout.ROOMY,
)
