/*
 * Holds an SMS row's direction flag and its app delivery label.
 */
package com.renvotro.midnightmessenger.carrier

data class SmsHistoryState(val outgoing: Boolean, val delivery: String)
