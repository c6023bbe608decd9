/*
 * Opens the selected test wallet by reading its encrypted key off the main thread, preparing a
 * cipher and access object, handing them to the activity and starting a biometric prompt. Any
 * failure locks the wallet with a recovery hint.
 */
package com.renvotro.midnightmessenger.wallet

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CardanoPreprodWalletActivity.unlock(generation: Int) {
    // Closed on exit unless ownership has been handed to the activity.
    var pendingAccess: CardanoPreprodAccess? = null
    try {
        val prepared = withContext(Dispatchers.IO) {
            val index = store.snapshot()
            val encryptedKey = store.readSelected(index)
            try {
                val cipher = environment.prepareCipher(index, encryptedKey)
                val access = CardanoPreprodAccess(store, index, cipher, encryptedKey, environment.elapsed())
                pendingAccess = access
                Triple(index, cipher, access)
            } finally {
                // Zeroes the key copy whether or not cipher setup succeeded.
                encryptedKey.fill(0)
            }
        }
        // A stale or backgrounded result returns here with pendingAccess still set, so finally
        // closes the unused access.
        if (generation != this@unlock.generation || !foreground()) return
        selected = prepared.first
        request = prepared.third
        pendingAccess = null
        prompt = newOpeningPrompt(prepared.third, prepared.second, generation)
        prompt.authenticate()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        if (generation == this@unlock.generation) {
            lock("Test wallet could not open. Try recovery with its separate test backup.")
        }
    } finally {
        pendingAccess?.close()
    }
}
