package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayException

/**
 * Completes sign-in behind the second factor: exchange the TOTP code the user entered (digits
 * only) for the tokens, carrying over the backup secret from the first step.
 *
 * A relay answer of `code_invalid` is shown as a wrong code; any other failure goes through
 * [SignalMessaging.signInFailure].
 */
internal suspend fun finishTotpStep(
    step: SignalMessaging.SignInStep.NeedsSecondStep,
    code: String,
    context: Context,
): SignalMessaging.SignInStep {
    val totp =
        try {
            // Spaces, dashes and other non-digits are dropped before sending; input with no digits
            // at all goes out as an empty code.
            SignalMessaging.anonymous().authTotp(
                ticket = step.ticket.ticket,
                code = code.filter(Char::isDigit),
            )
        } catch (error: Exception) {
            // Only a relay rejection coded code_invalid counts as a wrong code; network errors and
            // other relay codes take the general failure path.
            return if (error is RelayException && error.code == "code_invalid") {
                SignalMessaging.SignInStep.Failed(
                    SignalMessaging.words(R.string.login_totp_wrong),
                )
            } else {
                SignalMessaging.signInFailure(error)
            }
        }
    // A ticket that is not ready yet needs another second step; the backup secret goes along.
    if (!totp.ready) {
        return SignalMessaging.SignInStep.NeedsSecondStep(totp, step.backupSecret)
    }
    return SignalMessaging.completeSignIn(context, totp, passphrase = null, backupSecret = step.backupSecret)
}
