/*
 * Redeems an emailed sign-in code through an anonymous client, then either asks for a second step
 * or completes the sign-in.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.signal.SignalMessaging.SignInStep

/** Resume an emailed-code sign-in with the entered code. */
internal suspend fun SignalMessaging.finishEmailSignIn(
    username: String,
    code: String,
    context: Context,
): SignInStep {
    val ticket = try {
        // Non-digits are dropped, so "123-456" is sent as "123456".
        anonymous().authEmail(UsernameRules.canonical(username), code.filter { it.isDigit() })
    } catch (e: Exception) {
        return signInFailure(e)
    }
    if (!ticket.ready) return SignInStep.NeedsSecondStep(ticket)
    return completeSignIn(context, ticket, null)
}
