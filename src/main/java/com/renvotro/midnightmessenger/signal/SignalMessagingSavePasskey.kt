package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayException

/**
 * Registers a passkey for the signed-in account.
 *
 * Returns null on success, otherwise a message describing the failure.
 */
internal fun savePasskey(responseJson: String, nickname: String?): String? {
    return try {
        // Without a signed-in account this returns a message before any relay call.
        val account = SignalMessaging.account ?: return SignalMessaging.words(R.string.notif_err_not_signed_in)
        account.founding.passkeyRegister(responseJson, nickname ?: Passkeys.nickname())
        null
    } catch (e: RelayException) {
        when (e.code) {
            // Already registered: treated as success.
            "passkey_exists" -> null
            "challenge_expired" -> SignalMessaging.words(R.string.notif_err_too_long)
            else -> SignalMessaging.describe(e)
        }
    } catch (e: Exception) {
        // Other exceptions become a message too, so this function never throws to its caller.
        SignalMessaging.describe(e)
    }
}
