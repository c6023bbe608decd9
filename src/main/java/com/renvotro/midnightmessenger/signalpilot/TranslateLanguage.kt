package com.renvotro.midnightmessenger.signalpilot

/**
 * A translation language: its code, English name, native name and flag.
 */
data class TranslateLanguage(
    val code: String,
    val name: String,
    val nativeName: String,
    val flag: String
) {
    /** The flag followed by the native name. */
    val label: String get() = "$flag $nativeName"
}
