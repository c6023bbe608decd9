/*
 * Pairs an SmsComposeLink with a Long token for one compose request.
 */
package com.renvotro.midnightmessenger.carrier

data class SmsComposeRequest(val link: SmsComposeLink, val token: Long)
