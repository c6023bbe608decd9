/*
 * Runs restoreWallet on the IO dispatcher, wipes the entropy and clears busy. On success it
 * refreshes, goes home, sets result code 2 and shows a restored notice; otherwise it shows a
 * failure notice.
 */
package com.renvotro.midnightmessenger.wallet

import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restore(
    activity: MidnightWalletRecoveryActivity,
    entropy: ByteArray,
    replace: Boolean,
) {
    val ok = withContext(Dispatchers.IO) { restoreWallet(activity, entropy, replace) }
    entropy.fill(0)
    activity.busy = false
    if (ok) {
        activity.refresh()
        activity.screen = "home"
        activity.setResult(2)
        activity.notice = activity.getString(R.string.wal_rec_restored)
    } else {
        activity.notice = activity.getString(R.string.wal_rec_restore_failed)
    }
}
