/*
 * Runs password sign-in as a suspending call. It submits the current username and password, sends
 * the returned step through the shared handler, then blanks the password and clears busy.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.SignInApi

internal class PasswordSignIn(
    private val context: Context,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val signedInAs: MutableState<String>,
    private val screen: MutableState<SignInScreen>,
    private val lockedTicket: MutableState<SignInApi.SignInTicket?>,
    private val secondStep: MutableState<SignalMessaging.SignInStep.NeedsSecondStep?>,
    private val totp: MutableState<String>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Both fields are read at call time through the accessor helpers, not when the object is
        // built.
        val step = SignalMessaging.finishPasswordSignIn(context, signInFlowUsername(username), signInFlowPassword(password))
        signInFlowHandle(context, signedInAs, screen, lockedTicket, secondStep, totp, error, step)
        // This runs only after the result is handled. If either call above throws, neither the
        // password reset nor the busy reset below runs.
        signInFlowSetPassword(password, "")
        signInFlowSetBusy(busy, false)
    }
}
