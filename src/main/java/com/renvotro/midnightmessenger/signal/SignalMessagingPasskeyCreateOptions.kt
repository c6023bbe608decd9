package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Arm adding a passkey sign-in: the relay's ceremony options, to hand to the system. */
internal suspend fun passkeyCreateOptions(): Result<SignInApi.PasskeyChallenge> = withContext(Dispatchers.IO) {
    // A missing account fails the Result with the not-signed-in text rather than the set-up-chats
    // text.
    runCatching {
        (SignalMessaging.account ?: throw IllegalStateException(
            SignalMessaging.words(R.string.notif_err_not_signed_in))).founding.passkeyRegisterOptions()
    }
}
