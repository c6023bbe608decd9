/*
 * Captures the entered code together with the shared sign-in states in a () -> Unit object. Each
 * call hands them to signInFlowSignInWithEmailCode, whose writes the screen then observes.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import kotlinx.coroutines.CoroutineScope

/** Callback that signs in with the entered email code. */
internal class SignInWithEmailCode(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val preview: AccountSetupPreviewData?,
    private val screen: MutableState<SignInScreen>,
    private val error: MutableState<String>,
    private val context: Context,
    private val username: MutableState<String>,
    private val signedInAs: MutableState<String>,
    private val lockedTicket: MutableState<SignInApi.SignInTicket?>,
    private val secondStep: MutableState<SignalMessaging.SignInStep.NeedsSecondStep?>,
    private val totp: MutableState<String>,
) : () -> Unit {
    /**
     * code and username are both MutableState<String>. The compiler cannot catch them being passed
     * in the wrong order, so keep this order in line with the helper's parameters.
     */
    override fun invoke() = signInFlowSignInWithEmailCode(scope, busy, code, preview, screen, error, context, username, signedInAs, lockedTicket, secondStep, totp)
}
