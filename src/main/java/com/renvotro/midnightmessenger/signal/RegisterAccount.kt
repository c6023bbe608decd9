package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayException
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.sync.withLock

/**
 * Register a brand-new account on the relay and bring it fully online.
 *
 * Returns null on success, otherwise a message describing the failure.
 */
internal suspend fun registerAccount(
    username: String,
    claimCode: String?,
    context: Context,
    invite: String?,
    displayName: String,
): String? = SignalMessaging.lock.withLock {
    // This lowercased handle only names the account in the error message. register() gets the
    // original case, e.g. "@Bob" is sent as "Bob".
    val handle = username.trim().removePrefix("@").let { it.lowercase() }
    try {
        // A claim code wins; the invite is only sent when there is none.
        val didClaim = claimCode?.trim()?.takeIf { it.isNotEmpty() }
        // A blank claim code counts as none, so the invite is sent instead.
        val invCode = if (didClaim != null) null else invite?.trim()
        val acct = SignalAccount.register(
            dir = SignalMessaging.dir(context), sealer = SignalMessaging.sealer(),
            relayBaseUrl = "https://messaging.example", invite = invCode,
            username = username.trim().removePrefix("@"), claimCode = didClaim,
        )
        // Profile before the account is published.
        acct.setProfile(displayName.trim(), null, null)
        // If setProfile throws, the account is not set and an error message is returned.
        SignalMessaging.account = acct
        // How this account got its spot.
        SignalMessaging.signupReferral.value = acct.founding.lastSignupReferral
        // Mark the one-time community-chats primer as pending.
        CommunityOnboardingPrefs.setPending(context, true)
        // Turn on recovery at signup: mint a code and arm the auto-backup.
        // Failures of either step are ignored.
        runCatching { acct.createRecoveryCode() }
        // Neither failure stops signup.
        runCatching { acct.turnOnAutoBackup() }
        SignalMessaging.publish()
        SignalSyncWorker.schedule(context)
        // Null means success.
        null
    } catch (e: RelayException) {
        // A rejected claim code and a taken name get their own messages naming the handle.
        if (e.code == "claim_invalid") SignalMessaging.words(R.string.notif_err_claim_code_name, handle)
        else if (e.code == "username_taken") SignalMessaging.words(R.string.notif_err_just_taken, handle) else SignalMessaging.describe(e)
    } catch (e: Exception) { SignalMessaging.describe(e) }
}
