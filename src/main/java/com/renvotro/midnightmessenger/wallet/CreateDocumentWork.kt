/*
 * Writes backup bytes to a user-chosen document on the IO dispatcher, then updates the activity's
 * backup state and notice from the outcome.
 */
package com.renvotro.midnightmessenger.wallet

import android.net.Uri
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class CreateDocumentWork(
    private val activity: MidnightWalletRecoveryActivity,
    private val uri: Uri,
    private val bytes: ByteArray,
) {
    suspend fun run() {
        val ok = withContext(Dispatchers.IO) {
            // Mode "wt" truncates existing content; a null stream or any write error counts as
            // failure via runCatching.
            runCatching { activity.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(bytes) } }.isSuccess
        }
        if (ok) {
            activity.store.markBackedUp()
            activity.backedUp = true
            activity.screen = "home"
            activity.notice = activity.getString(R.string.wal_rec_backup_saved)
        } else {
            activity.notice = activity.getString(R.string.wal_rec_backup_save_failed)
        }
    }
}
