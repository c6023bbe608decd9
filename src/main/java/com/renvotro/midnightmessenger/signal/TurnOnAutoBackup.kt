package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/**
 * Put automatic backups on with the typed code and publish if it worked.
 * Returns the error words, or null.
 */
suspend fun turnOnAutoBackup(account: SignalAccount, typedCode: String): String? {
    return try {
        if (account.turnOnAutoBackup(typedCode)) {
            SignalMessaging.publish()
            null
        } else {
            // A false result means no backup was found; nothing is published then.
            SignalMessaging.words(R.string.login_backup_not_here)
        }
    } catch (exception: IllegalArgumentException) {
        // These two specific catches must stay above the general Exception catch, or it would take
        // them first.
        SignalMessaging.words(R.string.login_backup_wrong_code)
    } catch (exception: IllegalStateException) {
        SignalMessaging.words(R.string.login_backup_needs_code)
    } catch (exception: Exception) {
        SignalMessaging.describe(exception)
    }
}
