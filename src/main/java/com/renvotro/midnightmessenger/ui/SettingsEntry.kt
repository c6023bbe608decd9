/*
 * Plain holder pairing a title and where text with a click handler.
 */
package com.renvotro.midnightmessenger.ui

class SettingsEntry(
    val title: String,
    val where: String,
    val onClick: () -> Unit,
)
