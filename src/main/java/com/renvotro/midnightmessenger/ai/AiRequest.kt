/*
 * Describes one request for AiPrivacyPolicy. By default it has no sensitive data, no approval and
 * no redaction.
 */
package com.renvotro.midnightmessenger.ai

data class AiRequest(
    val mode: AiExecutionMode,
    val capability: AiCapability,
    val characterCount: Int,
    val sensitiveData: Set<AiSensitiveData> = emptySet(),
    val cloudPreviewApproved: Boolean = false,
    val identifiersRedacted: Boolean = false,
)
