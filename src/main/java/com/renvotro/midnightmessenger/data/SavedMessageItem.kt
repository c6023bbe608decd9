/*
 * A saved entry with its label and message, null when unavailable; toString shows only
 * availability.
 */
package com.renvotro.midnightmessenger.data

data class SavedMessageItem(val ref: SavedMessageRef, val savedAt: Long, val label: String, val message: DisplayMessage?, val archived: Boolean = false) { override fun toString() = "SavedMessageItem(available=${message != null})" }
