package com.renvotro.midnightmessenger

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.renvotro.midnightmessenger.wallet.MidnightConnectionPhase
import com.renvotro.midnightmessenger.wallet.MidnightWalletSnapshot
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Refreshes [walletNow] while the wallet is ready, until two minutes after the
 * snapshot's last update, waking at most every ten seconds.
 */
internal suspend fun tickWalletAge(
    walletNow: MutableState<Instant>,
    walletState: State<MidnightWalletSnapshot>,
) {
    walletNow.value = Instant.now()
    val updatedAt = walletState.value.updatedAt
    // Without an update time or a ready phase, only the single refresh above happens.
    if (updatedAt == null || walletState.value.phase != MidnightConnectionPhase.READY) return

    while (true) {
        walletNow.value = Instant.now()
        val refreshAt = updatedAt.plusSeconds(120)
        val delayMillis = Duration.between(walletNow.value, refreshAt).toMillis()
        if (delayMillis < 0) return
        // Example: 35 s left sleeps 10 s; 3 s left sleeps 3001 ms, which lands past refreshAt so
        // the next pass returns.
        delay(minOf(10_000L, delayMillis + 1))
    }
}
