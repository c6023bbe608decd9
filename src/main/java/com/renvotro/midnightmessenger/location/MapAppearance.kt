/*
 * Each map color theme pairs a display label with a style address and a packed color int used
 * while the map loads.
 */
package com.renvotro.midnightmessenger.location

enum class MapAppearance(
    val label: String,
    val styleUrl: String,
    val loadingColor: Int,
) {
    LIGHT("Light", "https://tiles.openfreemap.org/styles/liberty", 0xFFE8EDF2.toInt()),
    DARK("Dark", "https://tiles.openfreemap.org/styles/dark", 0xFF060D19.toInt());

    companion object {
        /**
         * Matches a saved enum name exactly, so a null or unrecognized value falls back to LIGHT.
         */
        fun fromSaved(value: String?): MapAppearance =
            entries.firstOrNull { it.name == value } ?: LIGHT
    }
}
