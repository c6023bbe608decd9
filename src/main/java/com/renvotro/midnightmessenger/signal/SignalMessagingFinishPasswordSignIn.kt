package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.SignalMessaging.SignInStep
import com.renvotro.midnightmessenger.signalpilot.RelayException
import com.renvotro.midnightmessenger.signalpilot.SignInApi.SignInTicket
import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/**
 * Sign in with account username + password (no email). Advances to the
 * second step when the returned ticket isn't ready yet.
 */
internal suspend fun SignalMessaging.finishPasswordSignIn(
    username: String,
    password: String,
    lockedTicket: SignInTicket?,
    context: Context,
): SignInStep {
    // prf comes back with the ticket and is kept for the second step as well as for the unlock.
    val (ticket, prf) = try {
        SignalAccount.passwordTicket(
            "https://relay.chat.example",
            UsernameRules.canonical(username),
            password,
            lockedTicket?.ticket,
        )
    } catch (e: Exception) {
        // A 404 gets its own message instead of the generic failure.
        val ew404 = e is RelayException && e.status == 404
        return if (ew404) {
            SignInStep.Failed(words(R.string.login_password_not_here))
        } else {
            signInFailure(e)
        }
    }
    // prf travels with the unfinished ticket so the next step still has it.
    if (!ticket.ready) {
        return SignInStep.NeedsSecondStep(ticket, prf)
    }
    return completeSignIn(context, ticket, null, prf)
}
