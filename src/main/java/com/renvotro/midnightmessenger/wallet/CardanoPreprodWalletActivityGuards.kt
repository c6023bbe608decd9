/*
 * Two guards report whether payment or quote work may still proceed: the coroutine must be active,
 * its attempt must equal the activity generation, the activity must be in foreground, inside the
 * one-minute window, before expiry, and the index must still be selected.
 */
package com.renvotro.midnightmessenger.wallet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun CoroutineScope.allowedForPayment(
    attempt: Int,
    activity: CardanoPreprodWalletActivity,
    record: CardanoPreprodPaymentRecord?,
    started: Long,
    index: CardanoVaultIndex
): Boolean {
    // A payment record also demands a checked backup; with no record, only the opened state is
    // needed on top of the shared checks.
    if (!(isActive && attempt == activity.generation &&
            activity.foreground() && activity.opened &&
            (record == null || activity.backupChecked))
    ) return false
    // Work is only accepted within one minute of its start.
    val elapsed = activity.environment.elapsed() - started
    // A negative elapsed value fails too, e.g. started 5000 and now 4000 gives -1000, outside the
    // range.
    return elapsed in 0L..60_000L &&
        activity.environment.elapsed() < activity.expiresAt && activity.store.isSelected(index)
}

internal fun CoroutineScope.allowedForQuote(
    attempt: Int,
    activity: CardanoPreprodWalletActivity,
    started: Long,
    index: CardanoVaultIndex
): Boolean {
    if (!(isActive && attempt == activity.generation &&
            activity.foreground() && activity.backupChecked)
    ) return false
    // Work is only accepted within one minute of its start.
    val elapsed = activity.environment.elapsed() - started
    return elapsed in 0L..60_000L &&
        activity.environment.elapsed() < activity.expiresAt && activity.store.isSelected(index)
}
