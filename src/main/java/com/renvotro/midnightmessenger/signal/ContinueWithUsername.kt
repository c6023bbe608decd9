/*
 * Wraps the username step in a no-argument function object, so it can go wherever a () -> Unit is
 * expected, such as a button's click handler.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import kotlinx.coroutines.CoroutineScope

/** Callback that continues sign-in with the entered username. */
internal class ContinueWithUsername(
    private val preview: AccountSetupPreviewData?,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val username: MutableState<String>,
    private val screen: MutableState<SignInScreen>,
    private val error: MutableState<String>,
    private val reservedHint: MutableState<Boolean>,
    private val passkey: MutableState<SignInApi.PasskeyChallenge?>,
) : () -> Unit {
    /**
     * Each call passes the same state holders, so whatever signInFlowContinueWithUsername writes
     * into them reaches every composable reading them.
     */
    override fun invoke() = signInFlowContinueWithUsername(preview, scope, busy, username, screen, error, reservedHint, passkey)
}
