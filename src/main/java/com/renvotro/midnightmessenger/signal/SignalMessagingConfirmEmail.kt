/*
 * Sends the digits of a typed code to the opened account's founding email confirmation and maps
 * the outcome to a message: null when no count comes back, otherwise text about tries left, or
 * text chosen from the relay's error code or status.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayException
import com.renvotro.midnightmessenger.signalpilot.SignalAccount

internal suspend fun confirmEmail(opened: SignalAccount, code: String): String? {
    return try {
        val founding = opened.founding
        // Keeps only digits, so "12 34-56" is sent as "123456".
        val digits = code.filter { it.isDigit() }
        val left = founding.emailConfirm(digits)
        when {
            left == null -> null
            // Zero or fewer tries left gets the used-up text, while 2 left picks the plural form
            // and fills it with 2.
            left <= 0 -> SignalMessaging.words(R.string.notif_err_code_used_up)
            else -> SignalMessaging.wordsCount(R.plurals.notif_err_code_tries_left, left, left)
        }
    } catch (e: RelayException) {
        // A 503 means email sign-in is unavailable right now; point at a way out.
        when {
            e.code == "code_expired" -> SignalMessaging.words(R.string.notif_err_code_expired)
            e.code == "email_in_use" -> SignalMessaging.words(R.string.notif_err_email_in_use)
            e.status == 503 -> "Email sign-in isn't available right now. You can add your email later in You › Account."
            else -> SignalMessaging.describe(e)
        }
    } catch (e: Exception) {
        SignalMessaging.describe(e)
    }
}
