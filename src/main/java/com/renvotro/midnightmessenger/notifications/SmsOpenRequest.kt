/*
 * Immutable value pairing an SMS thread ID with a Long token; two instances are equal when both
 * fields match.
 */
package com.renvotro.midnightmessenger.notifications

data class SmsOpenRequest(val threadId: Long, val token: Long)
