package com.renvotro.midnightmessenger.notifications

import android.content.Context
import com.renvotro.midnightmessenger.carrier.Phone.app
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job 27: the alert display choices as the signal alerts read them — what a banner may show, which
 *  community messages alert — including choices stored by an older version. */
@RunWith(AppRunner::class)
class AlertChoicesTest {
    @Test
    fun choicesDecideWhatBannersShowAndWhichCommunityMessagesAlert() {
        // An older version kept only booleans: text shown, community alerts off.
        app.getSharedPreferences("signal_alerts_v1", Context.MODE_PRIVATE).edit()
            .putBoolean("show_text", true).putBoolean("communities_mentions", false).commit()
        assertEquals(AlertShows.NAME_AND_MESSAGE, NotificationChoices.shows(app))
        assertEquals(CommunityAlerts.OFF, NotificationChoices.communityAlerts(app))

        NotificationChoices.setShows(app, AlertShows.NAME)
        NotificationChoices.setCommunityAlerts(app, CommunityAlerts.MENTIONS)
        assertFalse(NotificationChoices.showText(app))
        val shows = NotificationChoices.shows(app)
        assertEquals(AlertShows.NAME, AlertRules.shown(shows, false, true, false, false, false, false, false))
        // The lock screen (or not knowing whether it is locked) seals the banner whatever the choice.
        assertEquals(AlertShows.SEALED, AlertRules.shown(AlertShows.NAME_AND_MESSAGE, false, false, false, false, false, false, false))
        assertEquals(AlertShows.SEALED, AlertRules.shown(AlertShows.NAME_AND_MESSAGE, false, true, false, false, false, false, true))
        val setting = NotificationChoices.communityAlerts(app)
        assertFalse(CommunityAlertPolicy.mayAlert(setting, isCommunity = true, muted = false, mentionsMe = false, repliesToMe = false))
        assertTrue(CommunityAlertPolicy.mayAlert(setting, isCommunity = true, muted = true, mentionsMe = true, repliesToMe = false))
        assertFalse(CommunityAlertPolicy.mayAlert(setting, isCommunity = true, muted = true, mentionsMe = false, repliesToMe = true))
        assertTrue(CommunityAlertPolicy.mayAlert(setting, isCommunity = false, muted = false, mentionsMe = false, repliesToMe = false))
        assertEquals("Ada" to "Bo: line one line two", AlertRules.previewLines("Ada", "Bo", "line one\nline two "))
    }
}
