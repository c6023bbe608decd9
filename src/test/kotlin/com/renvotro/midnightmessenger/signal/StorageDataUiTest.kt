/*
 * Seeds two cache files, opens You › Storage, confirms Clear and checks that only the older file
 * is removed. The removal is polled for rather than checked once.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.tapLast
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.io.File

/** Storage & data: You › Storage measures the app and clears old temporary files from the cache. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StorageDataUiTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun clearsOldCacheFilesFromYouStorage() {
        val cache = app.activity.cacheDir
        // Backdated by 2 × 3,600,000 ms = 7,200,000 ms, two hours; the fresh file keeps its write
        // time, so the cut-off lies between now and two hours old.
        val old = File(cache, "voice-1.m4a").apply { writeBytes(ByteArray(4096)); setLastModified(System.currentTimeMillis() - 2 * 3_600_000L) }
        val fresh = File(cache, "voice-2.m4a").apply { writeBytes(ByteArray(4096)) }
        NewUser.start(app)
        assertTrue(app.tap("You"))
        assertTrue(app.screenText().toString(), app.tap("Storage"))
        assertTrue(app.screenText().toString(), app.waitForText("Clear"))
        // The first Clear asks "Clear the cache?"; the second Clear, the last match on screen, is
        // the dialog's button.
        assertTrue(app.tapLast("Clear"))
        assertTrue(app.screenText().toString(), "Clear the cache?" in app.screenText())
        assertTrue(app.tapLast("Clear"))
        // Waits up to 40 × 250 ms = 10 s for the old file to go.
        repeat(40) { if (old.exists()) Thread.sleep(250) }
        assertFalse(old.exists())
        assertTrue(fresh.exists())
    }
}
