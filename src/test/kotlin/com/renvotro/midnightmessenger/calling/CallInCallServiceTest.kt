package com.renvotro.midnightmessenger.calling

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.ParcelableCall
import android.telecom.Phone
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Carrier calls while the app is the phone's dialer: Telecom hands them to MidnightInCallService. */
@RunWith(AppRunner::class)
class CallInCallServiceTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun until(what: String, check: () -> Boolean) {
        repeat(200) {
            idle()
            if (check()) return
            Thread.sleep(20)
        }
        throw AssertionError(what)
    }

    @Test
    fun ringingCarrierCallShowsThenGoesToRecentsAsMissed() {
        val service = Robolectric.buildService(MidnightInCallService::class.java).create().get()
        val parcel = ParcelableCall.ParcelableCallBuilder()
            .setId("telecom-1")
            .setState(Call.STATE_RINGING)
            .setHandle(Uri.fromParts("tel", "+15550109999", null))
            .setHandlePresentation(TelecomManager.PRESENTATION_ALLOWED)
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setCannedSmsResponses(emptyList())
            .setChildCallIds(emptyList())
            .setConferenceableCallIds(emptyList())
            .createParcelableCall()
        // The Call as Telecom's Phone makes it from the system's parcel; the system then tells the service.
        val call = ReflectionHelpers.callConstructor(
            Call::class.java,
            ClassParameter.from(Phone::class.java, ReflectionHelpers.getField<Phone>(service, "mPhone")),
            ClassParameter.from(String::class.java, "telecom-1"),
            ClassParameter.from(Class.forName("android.telecom.InCallAdapter"), null),
            ClassParameter.from(String::class.java, ctx.packageName),
            ClassParameter.from(Int::class.javaPrimitiveType, 35),
        )
        ReflectionHelpers.callInstanceMethod<Any>(
            call, "internalUpdate",
            ClassParameter.from(ParcelableCall::class.java, parcel),
            ClassParameter.from(Map::class.java, emptyMap<String, Call>()),
        )
        service.onCallAdded(call)
        idle()
        val shown = PhoneCalls.state.value.single()
        assertEquals(PhonePhase.RINGING, shown.phase)
        assertEquals("+15550109999", shown.label)
        val ring = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.category == Notification.CATEGORY_CALL }
        assertNotNull(ring.fullScreenIntent)

        service.onCallRemoved(call)
        idle()
        assertTrue(PhoneCalls.state.value.isEmpty())
        assertEquals("+15550109999", PhoneCalls.ended.value!!.number)
        until("no recents row") { CallRecents.state.value?.calls?.any { it.number == "+15550109999" } == true }
        val row = CallRecents.state.value!!.calls.first { it.number == "+15550109999" }
        assertEquals(RecentKind.CARRIER, row.kind)
        assertEquals(RecentDirection.MISSED, row.direction)
    }
}
