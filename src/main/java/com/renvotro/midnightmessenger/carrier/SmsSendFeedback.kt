/*
 * Possible outcomes reported for an SMS send attempt.
 */
package com.renvotro.midnightmessenger.carrier

enum class SmsSendFeedback {
    HANDOFF,
    FAILED,
    DRAFT_REVIEW,
    INTERRUPTED,
}
