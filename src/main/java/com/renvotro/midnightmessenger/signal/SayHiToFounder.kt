/*
 * Sends a greeting to the founder, stores any error text, clears the finishing flag, then finishes
 * the step.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.signalpilot.SignInApi

/** Say hi to the founder, then finish the step. */
private suspend fun sayHiToFounder(
    context: Context,
    founder: SignInApi.Founder,
    onDone: () -> Unit,
    hiError: MutableState<String?>,
    finishing: MutableState<Boolean>,
) {
    val error = SignalMessaging.sayHiToFounder(context, founder)
    hiError.value = error
    finishing.value = false
    // onDone runs even when the greeting failed.
    onDone()
}
