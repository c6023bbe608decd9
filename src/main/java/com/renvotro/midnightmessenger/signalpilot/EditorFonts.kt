package com.renvotro.midnightmessenger.signalpilot

/**
 * The editor text-tool font families — a closed set. The ids are stable strings.
 */
object EditorFonts {
    /**
     * Each id must also appear in ALL and LABELS. LABELS returns null for an id it doesn't have.
     */
    const val SANS = "sans"
    const val SERIF = "serif"
    const val MONO = "mono"
    const val ROUNDED = "rounded"
    const val SCRIPT = "script"
    const val CONDENSED = "condensed"

    /** The ids, in display order. */
    val ALL: List<String> = listOf(SANS, SERIF, MONO, ROUNDED, SCRIPT, CONDENSED)

    /**
     * The readable label for each id.
     */
    val LABELS: Map<String, String> = mapOf(
        SANS to "Classic",
        SERIF to "Serif",
        MONO to "Typewriter",
        ROUNDED to "Rounded",
        SCRIPT to "Script",
        CONDENSED to "Strong",
    )
}
