/*
 * Requests a payment quote for the recipient and lovelace amount from the reader, which looks up
 * addresses through the identity's discovery addresses. The progress callback and the currency
 * check compare the same values: job still active, unlock generation, network generation and
 * expiry deadline. Once any of these changes, the quote is treated as superseded.
 */
package com.renvotro.midnightmessenger.wallet

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private suspend fun requestPaymentQuote(
    reader: CardanoRecoveredQuoteReader,
    identity: CardanoLocalIdentity,
    request: CardanoQuoteRequest,
    activity: CardanoWalletAccessActivity,
    activeJob: Job,
    attempt: Int,
    networkAttempt: Int,
): CardanoPaymentQuote = reader.quote(
    addressesFor = identity::discoveryAddresses,
    recipientAddress = request.recipient,
    lovelace = request.amount,
    onProgress = { message ->
        // Progress is shown on the main scope only while this quote is still the active one.
        activity.lifecycleScope.launch {
            // The conditions are checked again when this coroutine runs, because the activity may
            // have moved on since the reader reported progress. Unlike isCurrent, this check also
            // requires the activity to be in the foreground.
            if (
                activeJob.isActive && attempt == activity.generation &&
                networkAttempt == activity.networkGeneration &&
                activity.foreground() &&
                SystemClock.elapsedRealtime() < activity.expiresAt
            ) {
                activity.quoteProgress = message
            }
        }
    },
    isCurrent = {
        activeJob.isActive && attempt == activity.generation &&
            networkAttempt == activity.networkGeneration &&
            SystemClock.elapsedRealtime() < activity.expiresAt
    },
)
