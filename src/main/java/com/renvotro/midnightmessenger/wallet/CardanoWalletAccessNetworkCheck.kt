package com.renvotro.midnightmessenger.wallet

import android.os.SystemClock
import kotlinx.coroutines.Job

// The read keeps going only while the job, both attempts and the unlock window are still current.
internal fun CardanoWalletAccessActivity.checkNetworkResult(
    reader: CardanoNetworkRead,
    addresses: List<String>,
    activeJob: Job,
    attempt: Int,
    networkAttempt: Int
): CardanoAddressSnapshot = reader.check(addresses, System.currentTimeMillis()) {
    // Expiry uses elapsedRealtime, which wall-clock changes can't move; wall-clock time is only
    // handed to the read.
    activeJob.isActive &&
        attempt == generation &&
        networkAttempt == networkGeneration &&
        SystemClock.elapsedRealtime() < expiresAt
}

internal fun CardanoWalletAccessActivity.isSelectedInStore(review: CardanoVaultIndex): Boolean =
    store.isSelected(review)
