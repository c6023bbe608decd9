/*
 * Holds three counts for a batch removal, each zero by default.
 */
package com.renvotro.midnightmessenger.data

data class MessageBatchRemoval(
    val removed: Int = 0,
    val pending: Int = 0,
    val changed: Int = 0
)
