package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.R

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

/** Delete the account on the server, then its local state. Returns an error
 *  text, or null on success. The account part runs under the account lock. */
suspend fun SignalMessaging.deleteAccount(eraseLocal: Boolean, context: Context, eraseWallet: Boolean): String? {
    // The server delete and local teardown both hold the lock, so no other account call sees a
    // half-removed account.
    val error = lock.withLock {
        val mine = account ?: return@withLock words(R.string.notif_err_no_account_delete)
        try {
            mine.deleteAccount()
        } catch (exc: Exception) {
            // The server still has the account, so nothing local is torn down.
            return@withLock describe(exc)
        }
        // Teardown starts only once the server delete returned.
        mine.close()
        account = null
        freshRecoveryCode.value = null
        dir(context).deleteRecursively()
        // The account's traffic figures go with the account.
        ConnectionMeterStore.erase(context)
        AccountSetupStore.clear(context)
        mutableState.value = SignalState.NeedsSetup
        null
    }
    // The wider wipe runs after the lock is released, and only on success.
    if (error != null || !eraseLocal) return error
    try {
        LocalErase.eraseLocal(context, eraseWallet)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        // The account itself is already gone; a failed local wipe is not reported.
    }
    return null
}
