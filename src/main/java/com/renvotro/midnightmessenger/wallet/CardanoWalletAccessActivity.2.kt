package com.renvotro.midnightmessenger.wallet

import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CardanoWalletAccessActivity : ComponentActivity(), CardanoWalletPrimaryActions {
    private fun scanAccount(
        attempt: Int,
        networkAttempt: Int,
        reader: CardanoRecoveryDiscovery,
        review: CardanoVaultIndex,
        opened: CardanoLocalIdentity,
    ) {
        lifecycleScope.launch {
            val scanJob = coroutineContext[Job]!!

            // The scan may only go on while it is still the current one and the opened wallet has not expired.
            fun allowed() = scanJob.isActive &&
                attempt == generation &&
                networkAttempt == networkGeneration &&
                SystemClock.elapsedRealtime() < expiresAt

            try {
                val selectedBeforeRead = withContext(Dispatchers.IO) { store.isSelected(review) }
                // A failed check throws IllegalStateException, which the generic handler turns
                // into a scan error.
                check(allowed() && selectedBeforeRead)
                val result = withContext(Dispatchers.IO) {
                    reader.discover(
                        onItem = opened::onItem,
                        onFailure = { allowed() },
                        onFound = { recoveredCredential ->
                            lifecycleScope.launch {
                                handleDiscovered(
                                    credential = recoveredCredential,
                                    scanJob = scanJob,
                                    openGeneration = attempt,
                                    scanGeneration = networkAttempt,
                                )
                            }
                        },
                    )
                }
                // Selection is read again after discovery, because the wallet may have been
                // switched while the scan ran.
                val unchanged = withContext(Dispatchers.IO) {
                    store.isSelected(review)
                }
                // Results from a superseded open or scan are dropped without touching the state.
                if (attempt == generation && networkAttempt == networkGeneration) {
                    if (foreground() && unchanged && SystemClock.elapsedRealtime() < expiresAt) {
                        scanResult = result
                    } else {
                        lock("Wallet changed or closed. Open it again.")
                    }
                }
            } catch (error: CancellationException) {
                // Rethrowing keeps cancellation from reaching the generic handler below and being
                // reported as a failed scan.
                throw error
            } catch (error: CardanoRecoveryDiscovery.LimitReached) {
                if (attempt == generation && networkAttempt == networkGeneration) {
                    networkError =
                        "This account needs a deeper recovery scan. The 100-key limit was reached before an unused gap. No complete balance was assumed."
                }
            } catch (error: Exception) {
                if (attempt == generation && networkAttempt == networkGeneration) {
                    networkError =
                        "The scan could not finish. No full balance was assumed. Open the wallet again if it expired, then allow a new scan."
                }
            } finally {
                reader.close()
                // Only the current scan may reset the shared flags; a superseded scan must not
                // clear the state of the one that replaced it.
                if (attempt == generation && networkAttempt == networkGeneration) {
                    busy = false
                    scanning = false
                    networkChecking = false
                    networkReader = null
                    networkJob = null
                }
            }
        }
    }
}
