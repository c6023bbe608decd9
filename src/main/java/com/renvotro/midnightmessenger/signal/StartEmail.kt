package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayException
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/**
 * Start the email-verified signup step. Returns
 * `(message, number from the relay)`: a null message means the request
 * succeeded. Every expected failure maps to plain words.
 */
internal suspend fun startEmail(
    opened: SignalAccount,
    email: String,
): Pair<String?, Int> {
    // Every failure pairs its message with 0; the relay's number is meaningful only on success.
    return try {
        // Trimmed so spaces around a pasted address don't reach the relay.
        null to opened.founding.emailStart(email.trim())
    } catch (e: RelayException) {
        // A 503 or unsupported endpoint suggests adding the email later instead.
        if (e.status == 503 || SignInApi.unsupported(e)) {
            "Email sign-in isn't available right now. You can add your " +
                "email later in You › Account." to 0
        } else if (e.code == "invalid_email") {
            SignalMessaging.words(R.string.notif_err_invalid_email) to 0
        } else if (e.code == "rate_limited") {
            SignalMessaging.words(R.string.notif_err_email_rate) to 0
        } else {
            SignalMessaging.words(R.string.notif_err_email_send) to 0
        }
    } catch (e: Exception) {
        SignalMessaging.describe(e) to 0
    }
}
