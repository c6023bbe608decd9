/*
 * Bundles three counts, of conversations, messages and media files, as one value.
 */
package com.renvotro.midnightmessenger.backup

data class RestoreSummary(val conversations: Int, val messages: Int, val mediaFiles: Int)
