/*
 * Bumps a retry counter when the current SMS send state shows a failure with a problem attached,
 * and does nothing otherwise.
 */
package com.renvotro.midnightmessenger

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.renvotro.midnightmessenger.carrier.SmsSendFeedback
import com.renvotro.midnightmessenger.carrier.SmsSendState

internal class SmsRetryCounter(
    private val sendState: State<SmsSendState>,
    private val smsCheckRetry: MutableState<Int>,
) {
    suspend operator fun invoke() {
        if (sendState.value.feedback == SmsSendFeedback.FAILED && sendState.value.problem != null) {
            // A FAILED state with a null problem is skipped; for example, a count of 2 becomes 3
            // only when both checks pass.
            smsCheckRetry.value += 1
        }
    }
}
