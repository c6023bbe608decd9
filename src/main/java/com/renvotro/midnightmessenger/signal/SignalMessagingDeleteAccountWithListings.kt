package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.OwnsCommunitiesException
import com.renvotro.midnightmessenger.signalpilot.RelayException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

/** Delete the account and optionally the listings. Typed failures come back as
 *  [Result.failure] so the screen can branch on [OwnsCommunitiesException]. */
suspend fun SignalMessaging.deleteAccountWithListings(
        eraseLocal: Boolean, context: Context, eraseWallet: Boolean,
        transferTo: String?, deleteListings: Boolean,
): Result<Unit> {
    val failure: Exception? = lock.withLock {
        val mine = account ?: return@withLock IllegalStateException(
                words(R.string.notif_err_no_account_delete))
        try {
            mine.founding.deleteAccount(transferTo, deleteListings)
        } catch (exc: OwnsCommunitiesException) { return@withLock exc
        } catch (exc: Exception) {
            // Relay codes from a transfer get their own text; anything else
            // falls back to describe().
            val text = when ((exc as? RelayException)?.code) {
                "owner_elsewhere" -> words(R.string.notif_err_transfer_elsewhere, transferTo.toString())
                "unknown_account" -> words(R.string.notif_err_transfer_unknown, transferTo.toString())
                "too_many_communities" -> words(R.string.notif_err_transfer_full, transferTo.toString())
                else -> describe(exc)
            }
            return@withLock IllegalStateException(text)
        }
        // Same teardown as deleteAccount: local state goes only after the server delete returned.
        mine.close(); account = null; freshRecoveryCode.value = null
        dir(context).deleteRecursively()
        ConnectionMeterStore.erase(context); AccountSetupStore.clear(context)
        mutableState.value = SignalState.NeedsSetup
        null
    }
    if (failure != null) return Result.failure(failure)
    // Runs outside the lock, and only after the account is gone.
    if (eraseLocal) try {
        LocalErase.eraseLocal(context, eraseWallet)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        // Local wipe failure must not resurrect a deleted account, same
        // contract as the plain delete path.
    }
    return Result.success(Unit)
}
