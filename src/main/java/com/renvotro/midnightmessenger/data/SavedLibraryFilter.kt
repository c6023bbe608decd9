/*
 * Content filters for the saved library, each with a display label.
 */
package com.renvotro.midnightmessenger.data

enum class SavedLibraryFilter(val label: String) { ALL("All"), TEXT("Text"), MEDIA("Media"), UNAVAILABLE("Unavailable") }
