package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.signal.SignalMessaging.SignInStep
import com.renvotro.midnightmessenger.signalpilot.SignInApi.SignInTicket

/** Finish a device-locked account signed in via its recovery code. */
internal suspend fun SignalMessaging.finishLockedSignInWithRecovery(
    context: Context,
    ticket: SignInTicket,
    recoveryCode: String,
): SignInStep = completeSignIn(context, ticket, recoveryCode)
