package com.renvotro.midnightmessenger.data

/**
 * Four result values for an edit, with no data attached.
 */
enum class SavedEdit { UPDATED, MISSING, CONFLICT, FAILED }
