/*
 * Turns a request for an email code into a () -> Unit object. It captures the email, code,
 * username and emailOff states together with the shared sign-in states. Each call forwards all of
 * them to signInFlowSendEmailCode.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import kotlinx.coroutines.CoroutineScope

/** Callback that requests an email code for the entered address. */
internal class SendEmailCode(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val preview: AccountSetupPreviewData?,
    private val screen: MutableState<SignInScreen>,
    private val error: MutableState<String>,
    private val context: Context,
    private val username: MutableState<String>,
    private val code: MutableState<String>,
    private val emailOff: MutableState<Boolean>,
    private val signedInAs: MutableState<String>,
    private val lockedTicket: MutableState<SignInApi.SignInTicket?>,
    private val secondStep: MutableState<SignalMessaging.SignInStep.NeedsSecondStep?>,
    private val totp: MutableState<String>,
) : () -> Unit {
    /**
     * Arguments are matched by position only. Swapping two holders of the same type, such as
     * email, username and code (all MutableState<String>), would still compile but would wire the
     * wrong fields.
     */
    override fun invoke() = signInFlowSendEmailCode(scope, busy, email, preview, screen, error, context, username, code, emailOff, signedInAs, lockedTicket, secondStep, totp)
}
