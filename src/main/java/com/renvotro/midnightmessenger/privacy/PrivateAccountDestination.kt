/*
 * Pairs each private account destination with a fixed lowercase wire string.
 */
package com.renvotro.midnightmessenger.privacy

enum class PrivateAccountDestination(val wire: String) { HOME("home"), NEW_CHAT("new_chat"), REQUESTS("requests") }
