/*
 * Checks the first-launch choice kept in a no-backup file. Each step builds a new
 * FirstAccountLaunch on the same file, so every result comes from what is on disk: Messages before
 * anything is written, Private once PRIVATE is written, Messages again after useMessages(), and
 * Messages for content it cannot read.
 */
package com.renvotro.midnightmessenger.privacy

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** The first-launch choice as MainActivity reads and keeps it. */
@RunWith(AppRunner::class)
class FirstAccountLaunchTest {
    @Test
    fun theChoiceIsKeptAndMessagesEndsThePrivateLaunch() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val file = File(app.noBackupFilesDir, "first-account-launch-v1")
        assertEquals(AccountLaunchMode.MESSAGES, FirstAccountLaunch(file).load(1L, 1L))
        // The file is written directly here, not through the class.
        file.writeText("PRIVATE")
        assertEquals(AccountLaunchMode.PRIVATE, FirstAccountLaunch(file).load(1L, 2L))
        FirstAccountLaunch(file).useMessages()
        assertEquals(AccountLaunchMode.MESSAGES, FirstAccountLaunch(file).load(1L, 2L))
        // Anything unreadable falls back to Messages.
        file.writeText("PRIVATE".repeat(5))
        assertEquals(AccountLaunchMode.MESSAGES, FirstAccountLaunch(file).load(1L, 2L))
    }
}
