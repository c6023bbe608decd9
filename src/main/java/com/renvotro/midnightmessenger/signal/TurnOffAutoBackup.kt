package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/**
 * Turn automatic backups off and publish if it worked. Returns the error words, or null.
 */
suspend fun turnOffAutoBackup(account: SignalAccount, deleteServerCopy: Boolean): String? {
    return try {
        account.turnOffAutoBackup(deleteServerCopy)
        // Reached only when turning off did not throw; a throw skips publishing and returns the
        // described error.
        SignalMessaging.publish()
        null
    } catch (exception: Exception) {
        SignalMessaging.describe(exception)
    }
}
