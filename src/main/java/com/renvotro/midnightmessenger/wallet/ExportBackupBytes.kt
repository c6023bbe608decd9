/*
 * Encrypts a copy of the stored wallet entropy with a passphrase into backup bytes, returning null
 * if reading or exporting throws.
 */
package com.renvotro.midnightmessenger.wallet

internal class ExportBackupBytes(
    private val activity: MidnightWalletRecoveryActivity,
    private val passphrase: CharArray,
) {
    fun run(): ByteArray? {
        return runCatching {
            val bytes = activity.store.entropyForBackup()
            try {
                MidnightWalletRecovery.exportBackup(bytes, passphrase)
            } finally {
                // Zero the entropy copy whether or not the export succeeded.
                bytes.fill(0)
            }
        }.getOrNull()
    }
}
