/*
 * Opens a wallet identity off the main thread from a pending access and cipher. The identity is
 * handed to the activity only when this attempt is still the current generation, the activity is
 * in the foreground and the selected wallet is unchanged. Otherwise, or on failure, the activity
 * is locked with a message, but only for the current attempt, so a superseded attempt changes
 * nothing. The finally block closes the pending access and also closes the identity unless the
 * activity took it.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal class OpeningPromptJob(
    private val activity: CardanoPreprodWalletActivity,
    private val attempt: Int,
    private val pending: CardanoPreprodAccess,
    private val cipher: Cipher,
) {
    suspend fun run() {
        var opened: CardanoPreprodIdentity? = null
        try {
            // Set inside the block so a partly opened identity is still closed on failure.
            withContext(Dispatchers.Default) {
                opened = Ref.ObjectRef<CardanoPreprodIdentity>().also { candidate ->
                    activity.openCandidate(candidate, pending, cipher)
                }.element
            }
            // If nothing is selected, the wallet counts as changed and the IO check is skipped.
            val snapshot = activity.selected
            val unchanged = snapshot != null &&
                withContext(Dispatchers.IO) {
                    activity.isUnchanged(snapshot)
                }
            if (
                attempt == activity.generation &&
                activity.foreground() &&
                unchanged
            ) {
                activity.identity = opened
                // The activity owns the identity now; keep the finally block from closing it.
                opened = null
                activity.opened = true
                activity.busy = false
                // The opened wallet expires two minutes after opening.
                activity.expiresAt = activity.environment
                    .elapsed() + 120_000L
                // The lock timer runs in the lifecycle scope, so it ends with the activity.
                activity.expiry = activity.lifecycleScope.launch {
                    activity.lockAfterDelay()
                }
                activity.notice = null
            } else if (attempt == activity.generation) {
                activity.lock(
                    "Test wallet changed or closed. Open it again.",
                )
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation goes on instead of showing as a failed open.
            throw error
        } catch (_: Exception) {
            if (attempt == activity.generation) {
                activity.lock(
                    "Test wallet could not open. Your saved wallet is unchanged.",
                )
            }
        } finally {
            opened?.close()
            pending.close()
        }
    }
}
