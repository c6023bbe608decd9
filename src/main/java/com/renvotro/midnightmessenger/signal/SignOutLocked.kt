package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.sync.withLock

/**
 * Erases the local account data and forgets the messaging identity. It refuses
 * unless a recovery code was created ([withoutRecoveryCode] lifts that). On
 * refusal it returns a user-facing message and leaves the account untouched.
 */
internal suspend fun signOutLocked(
    withoutRecoveryCode: Boolean,
    context: Context,
): String? = SignalMessaging.lock.withLock {
    val open = SignalMessaging.account
        ?: return@withLock SignalMessaging.words(R.string.notif_err_not_signed_in)
    val hasCode = open.recoveryCreatedAt() != null
    if (!hasCode && !withoutRecoveryCode) {
        return@withLock SignalMessaging.words(R.string.notif_err_recovery_first)
    }
    // A failed final backup doesn't stop sign-out; its error is dropped.
    runCatching { open.backupNow() } // final save; forgiving
    // The rest runs under the lock, so other callers of this lock never see a half-erased account.
    open.close()
    SignalMessaging.account = null
    SignalMessaging.freshRecoveryCode.value = null
    SignalSyncWorker.cancel(context)
    SignalMessaging.dir(context).deleteRecursively()
    ConnectionMeterStore.erase(context)
    AccountSetupStore.clear(context)
    SignalMessaging.mutableState.value = SignalState.NeedsSetup
    // Null means signed out.
    null
}
