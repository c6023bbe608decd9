/*
 * Possible outcomes when checking a conversation for AI use.
 */
package com.renvotro.midnightmessenger.ai

enum class ConversationAiDecision { ALLOW, EMPTY, SENSITIVE }
