/*
 * Turns the chosen display mode into light or dark. Only SYSTEM looks at the phone's setting.
 */
package com.renvotro.midnightmessenger.ui

enum class ColorMode(val label: String) {
    DARK("Dark"),
    LIGHT("1918 Light"),
    SYSTEM("Follow phone"),
    ;

    fun isLight(systemDark: Boolean): Boolean = when (this) {
        LIGHT -> true
        SYSTEM -> !systemDark
        DARK -> false
    }
}
