/*
 * Runs the MMS review check on the IO dispatcher and publishes the outcome through four Compose
 * states: checking, ready, maximum size and problem text. After publishing, the coroutine suspends
 * until it is cancelled instead of returning.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.renvotro.midnightmessenger.carrier.MmsDraft
import com.renvotro.midnightmessenger.carrier.SmsPreflightException
import com.renvotro.midnightmessenger.data.DisplayMmsAttachment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

internal suspend fun platformMmsReviewCheck(
    checkingState: MutableState<Boolean>,
    readyState: MutableState<Boolean>,
    context: Context,
    draft: MmsDraft,
    media: List<DisplayMmsAttachment>,
    maximumState: MutableState<Int?>,
    problemState: MutableState<String?>,
) {
    var checking by checkingState
    var ready by readyState
    var maximum by maximumState
    var problem by problemState
    // Ready is cleared before the check starts, so an earlier result can't show as ready while the
    // new check runs.
    checking = true
    ready = false
    val result = withContext(Dispatchers.IO) {
        platformMmsReviewResult(context, draft, media)
    }
    maximum = result.getOrNull()?.first
    // On failure, the hint from a preflight exception's problem is used when there is one; any
    // other error gets the fixed setup message.
    problem = result.fold(
        onSuccess = { it.second },
        onFailure = {
            (it as? SmsPreflightException)?.problem?.hint
                ?: "Carrier configuration could not be checked. Close this review, open MMS / SMS setup and check the selected SIM."
        },
    )
    // Ready needs both a successful check and no problem reported by the policy.
    ready = result.isSuccess && problem == null
    checking = false
    awaitCancellation()
}
