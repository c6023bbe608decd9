package com.renvotro.midnightmessenger.data

/**
 * Four result values with no data attached.
 */
enum class SavedChange { SAVED, REMOVED, LIMIT, FAILED }
