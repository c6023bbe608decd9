/*
 * Carries a MessageCleanupIssue, and its message text is the same for every issue.
 */
package com.renvotro.midnightmessenger.data

class MessageCleanupException(
    val issue: MessageCleanupIssue
) : Exception("Message cleanup pending")
