package com.renvotro.midnightmessenger.signal

import android.content.Context

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

/**
 * Emergency erase: close and drop the live account, stop the sync worker,
 * delete the local messaging directory and clear all local setup state.
 * With [alsoWallet] true [LocalErase] is also asked to erase the wallet.
 * Failures of the single steps are ignored so the erase always runs through.
 */
internal suspend fun SignalMessaging.emergencyErase(context: Context, alsoWallet: Boolean) {
    lock.withLock {
        // Close the account before anything is deleted.
        runCatching { account?.close() }
        // Cleared even when close failed, so the old account is never reused.
        account = null
        freshRecoveryCode.value = null
        runCatching { SignalSyncWorker.cancel(context) }
        runCatching { dir(context).deleteRecursively() }
        runCatching { ConnectionMeterStore.erase(context) }
        runCatching { AccountSetupStore.clear(context) }
        // Set last, inside the lock, so NeedsSetup only shows once the directory and stores are
        // gone.
        mutableState.value = SignalState.NeedsSetup
    }
    // The local erase runs outside the lock.
    try {
        LocalErase.eraseLocal(context, alsoWallet)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the caller still stops; any other wallet or local erase
        // failure is dropped.
        throw e
    } catch (e: Exception) {
    }
}
