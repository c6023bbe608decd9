/*
 * The purposes a recovery secret can serve. BackupIsolationPolicy accepts only MESSAGE_BACKUP.
 */
package com.renvotro.midnightmessenger.backup

enum class RecoverySecretPurpose {

    MIDNIGHT_WALLET,

    MESSAGE_BACKUP,
}
