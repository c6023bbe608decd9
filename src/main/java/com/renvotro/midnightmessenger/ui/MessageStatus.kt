/*
 * Status text and resource ids for a message, with canReuse defaulting to false.
 */
package com.renvotro.midnightmessenger.ui

data class MessageStatus(
    val label: String,
    val explanation: String,
    val canReuse: Boolean = false,
    val labelRes: Int,
    val explanationRes: Int,
)
