/*
 * Decides where an AI request may run by checking it in a fixed order: mode off, size,
 * never-shared data, on-device mode, then cloud consent. The first check that fails returns
 * BLOCKED with its own explanation, so the order of checks decides which message the user sees.
 * Cloud processing is allowed only after a one-time preview approval, and also needs redaction
 * when a display name or phone number is included.
 */
package com.renvotro.midnightmessenger.ai

object AiPrivacyPolicy {
    const val MAX_REQUEST_CHARACTERS = 20_000

    private val neverShare = setOf(
        AiSensitiveData.EXACT_LOCATION,
        AiSensitiveData.PRIVATE_MEDIA,
        AiSensitiveData.GOVERNMENT_ID,
        AiSensitiveData.RECOVERY_PHRASE,
        AiSensitiveData.PRIVATE_KEY,
        AiSensitiveData.WALLET_AUTHORIZATION,
    )

    fun evaluate(request: AiRequest): AiAuthorization {
        if (request.mode == AiExecutionMode.OFF) return AiAuthorization(AiDecision.BLOCKED, "AI assist is off.")
        // A count of exactly 20,000 passes, and negative counts are blocked as well.
        if (request.characterCount !in 0..MAX_REQUEST_CHARACTERS) {
            return AiAuthorization(AiDecision.BLOCKED, "Select less text before using AI assist.")
        }
        if (request.sensitiveData.any { it in neverShare }) {
            return AiAuthorization(AiDecision.BLOCKED, "This information is never available to an AI provider.")
        }
        if (request.mode == AiExecutionMode.ON_DEVICE_ONLY) {
            return AiAuthorization(AiDecision.ON_DEVICE, "Processed on this phone.")
        }

        val includesIdentity = request.sensitiveData.any {
            it == AiSensitiveData.DISPLAY_NAME || it == AiSensitiveData.PHONE_NUMBER
        }
        // For example, an approved request that includes PHONE_NUMBER but is not redacted still
        // gets NEEDS_CLOUD_PREVIEW.
        return if (request.cloudPreviewApproved && (!includesIdentity || request.identifiersRedacted)) {
            AiAuthorization(AiDecision.CLOUD_ALLOWED, "Approved once for this request.")
        } else {
            AiAuthorization(AiDecision.NEEDS_CLOUD_PREVIEW, "Review the exact redacted text before it leaves this phone.")
        }
    }
}
