/*
 * Orderings for the saved library list, each with a display label.
 */
package com.renvotro.midnightmessenger.data

enum class SavedLibrarySort(val label: String) { SAVED_NEWEST("Recently saved"), MESSAGE_NEWEST("Newest message"), OLDEST_SAVED("Oldest saved") }
