package com.renvotro.midnightmessenger

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renvotro.midnightmessenger.carrier.Phone
import com.renvotro.midnightmessenger.carrier.Phone.await
import com.renvotro.midnightmessenger.carrier.SmsDeliverReceiver
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.notifications.AndroidQuietHours
import com.renvotro.midnightmessenger.notifications.SmsNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Do not disturb, turned on and off from You → Notifications, with texts arriving meanwhile. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class DoNotDisturbTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private fun text() = app.screenText().joinToString(" | ")

    @Test
    fun textsHeldWhileItIsOnAreSummedUpWhenItIsTurnedOff() {
        Phone.install()
        NewUser.start(app)
        SmsNotifications.setEnabled(app.activity, true)
        AndroidQuietHours.clearDigest(app.activity)
        listOf("You", "Notifications", "Do not disturb", "For one hour").forEach { assertTrue("nothing shows $it: ${text()}", app.tap(it)) }
        listOf("+15550002402" to "Running late", "+15550002403" to "Call me back").forEach { (from, body) ->
            app.activity.sendBroadcast(Phone.smsDeliver(from, body).setClass(app.activity, SmsDeliverReceiver::class.java))
        }
        await("the held texts") { AndroidQuietHours.load(app.activity).digest.chatIds.size.takeIf { it == 2 } }
        val notifications = shadowOf(app.activity.getSystemService(NotificationManager::class.java))
        assertEquals(0, notifications.allNotifications.size)
        assertTrue(text(), app.tap("Turn off"))
        val digest = notifications.allNotifications.single()
        assertEquals(AndroidQuietHours.DIGEST_CHANNEL, digest.channelId)
        assertTrue(digest.extras.getCharSequence("android.text").toString().contains("2"))
    }
}
