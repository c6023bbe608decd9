/*
 * Recovers an account under the shared messaging lock by normalizing the handle, recovering it
 * from the relay and installing it as the current account, then setting the restore state,
 * publishing and scheduling sync. Returns null on success, otherwise a readable error message.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayException
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.sync.withLock

/** Recover an account on this phone from the username + its recovery code. */
internal suspend fun recoverAccount(context: Context, username: String, code: String): String? =
    SignalMessaging.lock.withLock {
        try {
            // For example, " @Alice" becomes "alice".
            val handle = username.trim().lowercase().removePrefix("@")
            val result = SignalAccount.recover(
                SignalMessaging.dir(context), SignalMessaging.sealer(), "https://messaging.example",
                handle, code,
            )
            SignalMessaging.account = result.account
            // Mark the one-time community-chats primer as pending.
            CommunityOnboardingPrefs.setPending(context, true)
            // READY only when the recovery result reports that a backup can be restored.
            SignalMessaging.lastRestore.value =
                if (result.canRestore) SignalMessaging.RestoreStart.READY else SignalMessaging.RestoreStart.NONE
            SignalMessaging.publish()
            SignalSyncWorker.schedule(context)
            null
        } catch (e: RelayException) {
            // A relay status of 403 gets the recovery-mismatch message. Other relay errors get the
            // generic description.
            if (e.status == 403) SignalMessaging.words(R.string.notif_err_recovery_mismatch) else SignalMessaging.describe(e)
        } catch (e: Exception) { SignalMessaging.describe(e) }
    }
