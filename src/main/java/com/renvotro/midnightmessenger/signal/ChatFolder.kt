package com.renvotro.midnightmessenger.signal

/**
 * One of the user's own chat lists. [chats] holds the ids of its member chats.
 */
data class ChatFolder(val id: String, val name: String, val chats: Set<String>)
