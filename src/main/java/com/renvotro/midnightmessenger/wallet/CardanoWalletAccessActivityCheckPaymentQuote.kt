/*
 * Runs one payment quote check for the wallet access activity and publishes a result or an error
 * message into the activity's state. It does the selection and quote reads on the IO dispatcher.
 * Each run carries the `attempt` and `networkAttempt` counters it started with and compares them
 * to `generation` and `networkGeneration`, so only the latest run can write results, messages,
 * progress or reset the busy flags. The caller must pass the scope whose Job runs this check, and
 * the reader is closed on every exit path.
 */
package com.renvotro.midnightmessenger.wallet

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun CardanoWalletAccessActivity.runPaymentQuoteCheck(
    scope: CoroutineScope,
    attempt: Int,
    networkAttempt: Int,
    reader: CardanoRecoveredQuoteReader,
    review: CardanoVaultIndex,
    opened: CardanoLocalIdentity,
    requested: CardanoQuoteRequest,
) {
    // `!!` throws if the scope has no Job. The job is kept so that progress callbacks can tell
    // whether this run was cancelled.
    val activeJob = scope.coroutineContext[Job]!!
    try {
        val stillSelected = withContext(Dispatchers.IO) { store.isSelected(review) }
        // A failed `check` throws IllegalStateException. The generic Exception branch below
        // catches it and sets the fallback message only if this run is still the latest.
        check(
            activeJob.isActive &&
                attempt == generation &&
                networkAttempt == networkGeneration &&
                stillSelected &&
                SystemClock.elapsedRealtime() < expiresAt,
        ) {
            "Check failed."
        }
        val checked = withContext(Dispatchers.IO) {
            reader.check(opened, requested) { progress ->
                runOnUiThread {
                    // Progress arrives off the main thread. Posting it to the UI thread and
                    // rechecking the job and both counters drops updates from cancelled or
                    // superseded runs.
                    if (activeJob.isActive && attempt == generation && networkAttempt == this@runPaymentQuoteCheck.networkGeneration) {
                        quoteProgress = progress
                    }
                }
            }
        }
        // Selection is read again after the quote read because the wallet can change while the
        // network call runs.
        val unchanged = withContext(Dispatchers.IO) { store.isSelected(review) }
        // A newer check or network change has replaced this one.
        if (attempt != generation || networkAttempt != networkGeneration) {
            return
        }
        // Expiry uses the monotonic `elapsedRealtime` clock, while the quote's own freshness is
        // judged against wall-clock milliseconds.
        if (!foreground() || !unchanged || SystemClock.elapsedRealtime() >= expiresAt || !checked.current(System.currentTimeMillis())) {
            lock("Wallet changed or review expired. Open it again.")
            return
        }
        quoteResult = checked
    } catch (e: CancellationException) {
        throw e
    } catch (e: CardanoRecoveryDiscovery.LimitReached) {
        if (attempt == generation && networkAttempt == networkGeneration) {
            networkError = "This account needs a deeper recovery scan before payment review. Your draft is kept while this wallet is open."
        }
    } catch (e: CardanoPaymentQuoteReader.IncompleteCoverage) {
        if (attempt == generation && networkAttempt == networkGeneration) {
            networkError = "Some addresses are not indexed by the provider yet. Fees are unavailable. Your draft is kept while this wallet is open."
        }
    } catch (e: CardanoPaymentQuoteReader.UnsupportedOutput) {
        if (attempt == generation && networkAttempt == networkGeneration) {
            networkError = "This wallet contains outputs this payment flow cannot use yet. Nothing was signed or sent."
        }
    } catch (e: CardanoPaymentQuoteReader.UnsupportedProtocol) {
        if (attempt == generation && networkAttempt == networkGeneration) {
            networkError = "Cardano has a network update this payment builder has not been verified for yet. Your draft is kept; signing and sending are blocked."
        }
    } catch (e: CardanoTransactions.InsufficientTokens) {
        if (attempt == generation && networkAttempt == networkGeneration) {
            networkError = "The checked addresses do not contain enough USDCx for this amount. Edit the amount or review a fresh check."
        }
    } catch (e: CardanoTransactions.InsufficientAda) {
        if (attempt == generation && networkAttempt == networkGeneration) {
            networkError = "The checked outputs do not cover the required ADA and fee. No payment was created. Funding is not enabled yet."
        }
    } catch (e: Exception) {
        if (attempt == generation && networkAttempt == networkGeneration) {
            networkError = "Couldn't prepare a current payment review. Address coverage may be incomplete, USDCx insufficient, or outputs unsupported. No payment was signed or sent."
        }
    } finally {
        // The reader is closed even for stale or cancelled runs, because only this run holds it.
        reader.close()
        // Only the latest check may reset the shared progress state.
        if (attempt == generation && networkAttempt == networkGeneration) {
            busy = false
            networkChecking = false
            scanning = false
            quoteProgress = null
            networkReader = null
            networkJob = null
        }
    }
}
