/*
 * Loads the store snapshot on the IO dispatcher and sets it as the activity's index only if this
 * attempt is still current and the activity is in the foreground. A failure clears the index and
 * sets a notice. In both cases, busy is reset only for the current generation.
 */
package com.renvotro.midnightmessenger.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ResumeLoader(
    private val attempt: Int,
    private val activity: CardanoPreprodWalletActivity,
) {
    suspend fun run() {
        try {
            val index = withContext(Dispatchers.IO) {
                activity.store.snapshot()
            }
            if (
                attempt == activity.generation &&
                activity.foreground()
            ) {
                activity.index = index
            }
        } catch (_: Exception) {
            if (attempt == activity.generation) {
                activity.index = null
                activity.notice =
                    "Test wallet storage could not open. Nothing was replaced."
            }
        } finally {
            if (attempt == activity.generation) {
                activity.busy = false
            }
        }
    }
}
