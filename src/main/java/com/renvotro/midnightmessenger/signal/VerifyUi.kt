package com.renvotro.midnightmessenger.signal

/** UI state of the account verification flow. */
sealed interface VerifyUi {
    data object Loading : VerifyUi
    /** An open verification request; [url] defaults to empty. */
    data class Waiting(
        val requestId: String,
        val expiresAt: Long,
        val url: String = "",
        val step: VerifyStep = VerifyStep.OPENED,
    ) : VerifyUi
    /**
     * Unlike [Waiting], the request id may be null here.
     */
    data class Checking(val requestId: String?, val until: Long, val step: VerifyStep = VerifyStep.CHECKING) : VerifyUi
    data class Verified(val record: VerificationRecord) : VerifyUi
    data object NotVerified : VerifyUi
    /**
     * Carries a record like [Verified] but is a separate case, so a branch matching Verified does
     * not cover it.
     */
    data class TestOnly(val record: VerificationRecord) : VerifyUi
    data object Starting : VerifyUi
    data object Unavailable : VerifyUi
    data class Failed(
        val message: String,
        /** Optional failure detail. */
        val reason: String? = null,
    ) : VerifyUi
}
