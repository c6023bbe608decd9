/*
 * Turns a wallet snapshot into the text and flags the dashboard shows, and decides whether
 * balances may be revealed. resolve builds on MidnightSnapshotPolicy.readiness, and mayReveal
 * calls resolve again with the current snapshot, so both use one reveal rule.
 */
package com.renvotro.midnightmessenger.wallet

import java.time.Duration
import java.time.Instant

object WalletDashboardPolicy {
    fun resolve(snapshot: MidnightWalletSnapshot, now: Instant): WalletDashboardView {
        val readiness = MidnightSnapshotPolicy.readiness(snapshot, now)
        val busy = snapshot.phase in setOf(
            MidnightConnectionPhase.CONNECTING, MidnightConnectionPhase.SYNCING)
        // Only READY and EMPTY readiness allow revealing, and every other state keeps values
        // hidden.
        val canReveal = readiness.state in setOf(DustReadiness.READY, DustReadiness.EMPTY)
        val title = when (readiness.state) {
            DustReadiness.CONNECT_WALLET -> "Wallet not connected"
            DustReadiness.CONNECTING -> "Checking wallet connection"; DustReadiness.SYNCING -> "Synchronizing wallet"
            DustReadiness.STALE -> "Wallet refresh required"
            DustReadiness.UNAVAILABLE -> "Wallet data unavailable"; else -> "Synchronized wallet data"
        }
        val age = snapshot.updatedAt?.let { Duration.between(it, now) }
        // The checks run in order: a non-SDK origin or a missing timestamp comes first, then a
        // clock ahead of now, then an unrevealable state. For example, an updatedAt 42.7 s before
        // now gives age.seconds 42 and "Updated 42 seconds ago", while 0.4 s gives "Updated just
        // now".
        val freshness = if (snapshot.origin != WalletDataOrigin.OFFICIAL_WALLET_SDK || age == null) "No synchronized snapshot"
        else if (age.isNegative) "Timestamp is ahead of this phone"
        else if (!canReveal) "No usable current snapshot"
        else if (age.seconds < 1) "Updated just now" else "Updated ${age.seconds} seconds ago"
        val detail = readiness.explanation
        val network = if (snapshot.origin == WalletDataOrigin.OFFICIAL_WALLET_SDK) snapshot.network?.name ?: "Not available" else "Not connected"
        // The action label follows the phase, not readiness. Busy phases show a progress label,
        // READY offers a refresh, and anything else asks to check the connection.
        return WalletDashboardView(title, detail, network, freshness, busy, canReveal,
            if (busy) "Checking…" else if (snapshot.phase == MidnightConnectionPhase.READY) "Refresh NIGHT & DUST" else "Check wallet connection")
    }

    fun mayReveal(
        requested: MidnightWalletSnapshot, current: MidnightWalletSnapshot,
        requestedAt: Instant, now: Instant, foreground: Boolean
    ): Boolean {
        // A reveal needs the app in the foreground and a snapshot equal to the one requested. It
        // also needs a clock that has not moved back before the request.
        if (!foreground || requested != current || now.isBefore(requestedAt)) return false
        // The request expires after 60 seconds. Exactly 60 s later still passes, but anything
        // longer fails.
        return Duration.between(requestedAt, now) <= Duration.ofSeconds(60) && resolve(current, now).canReveal
    }
}
