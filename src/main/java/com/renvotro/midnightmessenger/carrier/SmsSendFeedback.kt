package com.renvotro.midnightmessenger.carrier

internal enum class SmsSendFeedback {
    HANDOFF,
    FAILED,
    DRAFT_REVIEW,
    INTERRUPTED,
}
