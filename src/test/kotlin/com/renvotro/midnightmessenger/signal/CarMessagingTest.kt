package com.renvotro.midnightmessenger.signal

import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job: message alerts become Android Auto cards while the car takes them, and the card's read action clears it. */
@RunWith(AppRunner::class)
class CarMessagingTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val nm = context.getSystemService(NotificationManager::class.java)!!

    @Test
    fun alertsInTheCarPostOneCardPerChatAndReadClearsIt() {
        val peer = "car-peer"
        val now = System.currentTimeMillis()
        val entries = listOf(
            ChatEntry(peer, false, "on my way", null, null, now - 2000),
            ChatEntry(peer, false, "secret words", null, null, now - 1000, sealedUntil = now + 86_400_000),
            ChatEntry("other-peer", false, "hi", null, null, now),
        )
        // Off by default: the phone notification is used even in the car.
        context.getSystemService(UiModeManager::class.java)!!.enableCarMode(0)
        assertFalse(CarMessaging.active(context))
        CarMessaging.setEnabled(context, true)
        assertTrue(CarMessaging.active(context))

        SignalNotifications.post(context, entries)
        val card = nm.activeNotifications.single { it.id == CarMessaging.idFor(peer) }.notification
        assertTrue(nm.activeNotifications.any { it.id == CarMessaging.idFor("other-peer") })
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(card)!!
        assertEquals(2, style.messages.size)
        assertEquals("on my way", style.messages[0].text.toString())
        // A sealed letter is never read out in the car.
        assertFalse(style.messages[1].text.toString().contains("secret"))
        val reply = NotificationCompat.getAction(card, 0)!!
        assertEquals("car_reply", reply.remoteInputs!!.single().resultKey)

        // The invisible mark-read action goes to CarMessagingReceiver, which clears the card.
        NotificationCompat.getInvisibleActions(card).single().actionIntent!!.send()
        val deadline = System.currentTimeMillis() + 10_000
        while (nm.activeNotifications.any { it.id == CarMessaging.idFor(peer) } && System.currentTimeMillis() < deadline) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertFalse(nm.activeNotifications.any { it.id == CarMessaging.idFor(peer) })
        // Turning the option off removes the remaining cards.
        CarMessaging.setEnabled(context, false)
        assertFalse(nm.activeNotifications.any { it.id == CarMessaging.idFor("other-peer") })
    }
}
