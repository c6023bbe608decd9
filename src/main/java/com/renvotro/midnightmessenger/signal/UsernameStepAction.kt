package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.signal.SignalMessaging.SolvedPuzzle
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import com.renvotro.midnightmessenger.ui.AppHaptic

import kotlinx.coroutines.CoroutineScope

/** The username step's create action. */
private fun usernameStepAction(
    preview: AccountSetupPreviewData,
    onDone: () -> Unit,
    haptics: (AppHaptic) -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    reserved: Boolean,
    context: Context,
    displayName: MutableState<String>,
    name: MutableState<String>,
    claim: MutableState<String>,
    needsInvite: MutableState<Boolean>,
    invite: MutableState<String>,
    puzzle: MutableState<SolvedPuzzle?>,
    availability: MutableState<SignInApi.Availability>,
): () -> Unit = { createUsernameStep(
    preview, onDone, haptics, scope, busy, error, reserved, context, displayName, name, claim, needsInvite, invite, puzzle, availability
) }
