/*
 * Submits the entered TOTP for one pending second step, passes the outcome to the shared handler,
 * then clears busy.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.SignInApi

internal class TotpSignIn(
    private val context: Context,
    private val step: SignalMessaging.SignInStep.NeedsSecondStep,
    private val totp: MutableState<String>,
    private val signedInAs: MutableState<String>,
    private val screen: MutableState<SignInScreen>,
    private val lockedTicket: MutableState<SignInApi.SignInTicket?>,
    private val secondStep: MutableState<SignalMessaging.SignInStep.NeedsSecondStep?>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // step is fixed at construction, so this call still answers the original challenge even if
        // secondStep changes later.
        val result = SignalMessaging.finishTotpStep(context, step, signInFlowTotp(totp))
        signInFlowHandle(context, signedInAs, screen, lockedTicket, secondStep, totp, error, result)
        // Runs only if both calls above return normally.
        signInFlowSetBusy(busy, false)
    }
}
