/*
 * Holds a group's retention cap and whether members may shorten their own messages.
 */
package com.renvotro.midnightmessenger.messaging

data class GroupRetentionPolicy(
    val administratorMaximum: RetentionDuration,
    val membersMayShortenOwnMessages: Boolean = true,
)
