/*
 * Builds and runs the create action of the username step. usernameStepAction only wraps
 * createUsernameStep in a lambda. createUsernameStep guards against re-entry with busy. It then
 * launches a coroutine that picks a username, registers by claim, invite or the open puzzle path,
 * and turns the result into an error text or a call to onDone. All inputs and outputs go through
 * caller-owned Compose states, so the screen sees busy, error and the invite switch change.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.signal.SignalMessaging.SolvedPuzzle
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import com.renvotro.midnightmessenger.ui.AppHaptic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.renvotro.midnightmessenger.R

/** The username step's create action. */
internal fun usernameStepAction(
    preview: AccountSetupPreviewData?,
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

/**
 * Creates the account for the username step: with a claim code for a reserved name, with an
 * invite once the relay asked for one, else by open registration with the solved puzzle. The
 * first failure names what to fix; an open
 * registration that wants an invite turns the invite field on.
 */
internal fun createUsernameStep(
    preview: AccountSetupPreviewData?,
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
) {
    // A second tap while a registration runs is dropped, because busy stays true until the
    // coroutine ends.
    if (busy.value) return
    busy.value = true
    // Clears the last failure before the new try.
    error.value = null
    haptics(AppHaptic.SELECT)
    scope.launch {
        // Prefers the name the availability check returned; otherwise it canonicalizes the typed
        // name.
        val username = (availability.value as? SignInApi.Availability.Available)?.username
            ?: UsernameRules.canonical(name.value)
        // A blank display name falls back to the trimmed typed name.
        val shown = displayName.value.trim().ifBlank { name.value.trim() }
        val problem = when {
            // Reserved wins over the invite flag, which wins over open registration.
            reserved -> SignalMessaging.register(context, null, username, shown, claim = claim.value.trim())
            needsInvite.value -> SignalMessaging.register(context, InviteCodes.normalize(invite.value), username, shown)
            else -> when (val outcome = registerOpen(puzzle.value, context, username, shown)) {
                SignalMessaging.SignupOutcome.Created -> null
                SignalMessaging.SignupOutcome.NeedsInvite -> {
                    // Turns the invite field on, so the next tap takes the invite branch.
                    needsInvite.value = true
                    SignalMessaging.words(R.string.sm_err_needs_invite)
                }
                SignalMessaging.SignupOutcome.Reserved -> SignalMessaging.words(R.string.sm_err_username_reserved)
                is SignalMessaging.SignupOutcome.Failed -> outcome.message
            }
        }
        // A puzzle is good for one registration.
        puzzle.value = null
        // Busy clears before onDone or the error is set, on success and failure alike.
        busy.value = false
        if (problem == null) {
            haptics(AppHaptic.SUCCESS)
            onDone()
        } else {
            error.value = problem
            haptics(AppHaptic.ERROR)
        }
    }
}
