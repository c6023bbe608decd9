/*
 * Decrypts a backup file with a passphrase on the Default dispatcher, wipes the passphrase, then
 * restores or shows an error.
 */
package com.renvotro.midnightmessenger.wallet

import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class RestoreFileWork(
    private val chars: CharArray,
    private val activity: MidnightWalletRecoveryActivity,
    private val file: ByteArray,
) {
    suspend fun run() {
        val result = withContext(Dispatchers.Default) { runCatching { MidnightWalletRecovery.importBackup(file, chars) } }
        // Wipe the passphrase as soon as the import attempt is over.
        chars.fill('\u0000')
        // Reset before either outcome is handled.
        activity.busy = false
        result.onSuccess { activity.notice = null; activity.backupFile = null; activity.beginRestore(it) }
        // ImportError messages are shown directly; any other failure gets the generic open-failed
        // text.
        result.exceptionOrNull()?.let { activity.notice = (it as? MidnightWalletRecovery.ImportError)?.message ?: activity.getString(R.string.wal_rec_open_failed) }
    }
}
