package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/**
 * Joins the group behind a checked link. On success the screen marks the
 * request as sent; otherwise the failure text is shown.
 */
internal suspend fun joinGroupWithLink(
    context: Context,
    ready: SignalAccount.InviteLinkPreview.Ready,
    asked: MutableState<Boolean>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val failure = SignalMessaging.joinGroupWithLink(context, ready)
    // Success leaves any older problem text in place, and failure leaves asked unchanged.
    if (failure == null) asked.value = true else problem.value = failure
    // Busy is released on both paths.
    busy.value = false
}
