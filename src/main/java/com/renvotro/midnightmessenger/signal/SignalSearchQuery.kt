/*
 * Searches chats without suspending and returns the matching ChatEntry items.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatEntry

fun searchSignal(query: String): List<ChatEntry> = SignalMessaging.search(query)
