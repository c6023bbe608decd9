/*
 * Builds backup bytes from the passphrase on a background dispatcher, then wipes the passphrase.
 * On success it either hands the bytes to a document save picker through pendingExport, or writes
 * a share copy and starts a share intent. Along the way it updates the activity's busy, notice and
 * screen state.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.Intent
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.BackupPlace
import com.renvotro.midnightmessenger.signal.BackupPlaces
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportBackup(
    activity: MidnightWalletRecoveryActivity,
    passphrase: CharArray,
    place: BackupPlace,
) {
    val bytes = withContext(Dispatchers.Default) {
        ExportBackupBytes(activity, passphrase).run()
    }
    // Wiped whether or not building the bytes succeeded.
    passphrase.fill('\u0000')
    activity.busy = false
    if (bytes == null) {
        activity.notice = activity.getString(R.string.wal_rec_backup_create_failed)
        return
    }
    activity.notice = null
    if (place.usesSavePicker) {
        // Held here until the picker returns; this path returns before the wipe below.
        activity.pendingExport = bytes
        activity.createDocument.launch(
            Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_TITLE, "midnight-select-test-wallet.mswallet"),
        )
        return
    }
    val shared = withContext(Dispatchers.IO) {
        WriteShareCopy(BackupPlaces, activity, bytes).run()
    }.mapCatching { file ->
        activity.startActivity(
            BackupPlaces.shareIntent(
                activity,
                file,
                "application/octet-stream",
                activity.getString(R.string.wal_rec_share_title),
            ),
        )
    }
    bytes.fill(0)
    // Failure covers both writing the copy and any exception from startActivity caught by
    // mapCatching.
    val ok = shared.isSuccess
    if (ok) {
        activity.screen = "shared"
    } else {
        activity.notice = activity.getString(R.string.onb_backup_share_failed)
    }
}
