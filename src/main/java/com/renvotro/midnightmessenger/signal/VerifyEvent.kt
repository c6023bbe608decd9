package com.renvotro.midnightmessenger.signal

// Input events of the verification flow.
sealed interface VerifyEvent {
    data class Loaded(val record: VerificationRecord?) : VerifyEvent
    data object StartPressed : VerifyEvent
    data class Started(val start: VerificationStart) : VerifyEvent
    data class StartFailed(val message: String, val notOffered: Boolean) : VerifyEvent
    /**
     * Either the record or the failure may be absent.
     */
    data class Polled(val record: VerificationRecord?, val failure: String?) : VerifyEvent
    // What the helper answered (or could not), about a request still in hand.
    data class Progress(val status: VerificationStatus?) : VerifyEvent
    data object Returned : VerifyEvent
    data object Removed : VerifyEvent
}
