/*
 * The three possible outcomes of an attempt to remove a message.
 */
package com.renvotro.midnightmessenger.data

enum class MessageRemovalResult { REMOVED, PENDING, CHANGED }
