/*
 * Holds one conversation message's text and whether it is outgoing.
 */
package com.renvotro.midnightmessenger.ai

data class AiConversationMessage(val outgoing: Boolean, val text: String)
