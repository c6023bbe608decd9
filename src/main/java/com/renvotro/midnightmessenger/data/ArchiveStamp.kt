/*
 * Identifies a row and the update time it had when it was archived.
 */
package com.renvotro.midnightmessenger.data

data class ArchiveStamp(val id: String, val updatedAtMillis: Long) {
    /**
     * Hides both the id and the time from logs.
     */
    override fun toString(): String = "ArchiveStamp(redacted)"
}
