package com.renvotro.midnightmessenger.wallet

/** A backup password that does not meet the export rule (at least [MidnightWalletRecovery.MIN_PASSPHRASE] characters). */
class InvalidBackupPassword : IllegalArgumentException("Backup password too short")

/** Export refused because its password was rejected; the screen shows the password notice. */
class BackupPasswordRejected : Exception("Backup password rejected")
