/*
 * Packs everything needed to finish a locked sign-in into a () -> Unit object. The recoveryReady
 * flag and preview are plain values fixed when the object is built. The MutableState fields are
 * live holders shared with the sign-in screen.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import kotlinx.coroutines.CoroutineScope

/** Callback that finishes a locked sign-in with the entered recovery input. */
internal class FinishLockedWithRecovery(
    private val recoveryReady: Boolean,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val preview: AccountSetupPreviewData?,
    private val screen: MutableState<SignInScreen>,
    private val lockedTicket: MutableState<SignInApi.SignInTicket?>,
    private val error: MutableState<String>,
    private val context: Context,
    private val recovery: MutableState<String>,
    private val signedInAs: MutableState<String>,
    private val secondStep: MutableState<SignalMessaging.SignInStep.NeedsSecondStep?>,
    private val totp: MutableState<String>,
) : () -> Unit {
    /**
     * recoveryReady is a snapshot, so a new instance must be built for a changed value to reach
     * signInFlowFinishLockedWithRecovery. The many MutableState<String> arguments are matched only
     * by position.
     */
    override fun invoke() = signInFlowFinishLockedWithRecovery(recoveryReady, scope, busy, preview, screen, lockedTicket, error, context, recovery, signedInAs, secondStep, totp)
}
