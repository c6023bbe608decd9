/*
 * Holds a removed count and a nullable cursor for one page of cleanup.
 */
package com.renvotro.midnightmessenger.data

data class MessageCleanupPage(
    val removed: Int,
    val next: MessageCleanupCursor?
)
