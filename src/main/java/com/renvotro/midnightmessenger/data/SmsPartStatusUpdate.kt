/*
 * Pairs a previous and a current status string, and either one may be null.
 */
package com.renvotro.midnightmessenger.data

data class SmsPartStatusUpdate(
    val previous: String?,
    val current: String?,
)
