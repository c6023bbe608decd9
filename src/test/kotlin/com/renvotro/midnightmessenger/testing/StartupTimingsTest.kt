package com.renvotro.midnightmessenger.testing

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** MainActivity's startup timings, as its first start fills them in. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartupTimingsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun aFirstStartRecordsTheFrameTheInboxAndTheRefresh() {
        NewUser.start(app)
        val timings = app.activity.startupTimings.state.value
        assertNotNull(timings.firstFrameMillis)
        assertNotNull(timings.inboxReadyMillis)
        assertFalse(timings.inboxFailed)
        // Without access to the carrier's messages the refresh ends asking for it.
        assertNotEquals(InboxRefreshPhase.RUNNING, timings.refreshPhase)
    }
}
