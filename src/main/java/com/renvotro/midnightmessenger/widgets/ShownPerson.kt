package com.renvotro.midnightmessenger.widgets

/**
 * A favourite as the widget renders it. Carries only what is drawn and
 * what a tap needs (slot + call flag).
 */
/**
 * [toString] is deliberately redacted: [photoJpeg] is avatar image bytes, and
 * a `data class`'s generated `toString` would dump them in full.
 */
class ShownPerson(
    /** The favourite position to open. */
    val slot: Int,
    /** The name to show, or null when names are hidden. */
    val label: String?,
    /** The single filled-letter initial, or null when nothing can be derived. */
    val initial: String?,
    val photoJpeg: ByteArray?,
    val avatarId: String,
    val canCall: Boolean,
    /** Spoken/described target — generic when names are hidden. */
    val description: String,
) {
    /**
     * Label and description can also hold the contact's name, so only the class name is ever
     * printed.
     */
    override fun toString(): String = "ShownPerson(redacted)"
}
