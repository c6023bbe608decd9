/*
 * Names the assistant tasks that a request can describe through AiRequest.capability.
 */
package com.renvotro.midnightmessenger.ai

enum class AiCapability {
    QUICK_REPLY,
    REWRITE_DRAFT,
    DISCUSS_CHAT,
    SUMMARIZE_CHAT,
    TRANSLATE,
}
