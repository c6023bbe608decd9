/*
 * Hands the backup bytes to BackupPlaces under a fixed file name, wrapping any thrown exception in
 * the returned Result.
 */
package com.renvotro.midnightmessenger.wallet

import com.renvotro.midnightmessenger.signal.BackupPlaces
import java.io.File

internal class WriteShareCopy(
    private val places: BackupPlaces,
    private val activity: MidnightWalletRecoveryActivity,
    private val bytes: ByteArray,
) {
    fun run(): Result<File> {
        return runCatching {
            places.writeShareCopy(
                activity,
                "midnight-select-test-wallet.mswallet",
                bytes,
            )
        }
    }
}
