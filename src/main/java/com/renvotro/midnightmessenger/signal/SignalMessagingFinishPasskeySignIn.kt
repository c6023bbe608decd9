package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.signal.SignalMessaging.SignInStep
import com.renvotro.midnightmessenger.signalpilot.SignInApi.PasskeyChallenge
import com.renvotro.midnightmessenger.signalpilot.SignInApi.SignInTicket

/**
 * Finish a passkey sign-in: redeem the authenticator's response into a
 * sign-in ticket, then hand off to the shared unlock together with [prf].
 * [lockedTicket] is non-null when the account is device-locked; its ticket
 * goes along with the passkey response.
 */
internal suspend fun SignalMessaging.finishPasskeySignIn(
    challenge: PasskeyChallenge,
    responseJson: String,
    lockedTicket: SignInTicket?,
    context: Context,
    prf: ByteArray?,
): SignInStep {
    val ticket = try {
        // A null lockedTicket sends no ticket, which is the case for an account that isn't
        // device-locked.
        anonymous().authPasskey(
            challenge.challengeId,
            responseJson,
            lockedTicket?.ticket,
        )
    } catch (e: Exception) {
        // Failing to redeem the response ends here, so the unlock never runs.
        return signInFailure(e)
    }
    // No recovery code on this path; prf goes on unchanged.
    return completeSignIn(context, ticket, null, prf)
}
