/*
 * Reads a picked document on the IO dispatcher and shows a notice if it is unreadable or over 16
 * KiB. Otherwise it stores the bytes as backupFile and switches to the restoreFile screen.
 */
package com.renvotro.midnightmessenger.wallet

import android.net.Uri
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openDocument(activity: MidnightWalletRecoveryActivity, uri: Uri) {
    val bytes = withContext(Dispatchers.IO) { readDocumentBytes(activity, uri) }
    // A read of 16385 bytes means the file exceeds the limit.
    if (bytes == null || bytes.size > 16 * 1024) {
        activity.notice = activity.getString(R.string.wal_rec_file_unreadable)
        return
    }
    activity.backupFile = bytes
    activity.screen = "restoreFile"
    activity.notice = null
}
