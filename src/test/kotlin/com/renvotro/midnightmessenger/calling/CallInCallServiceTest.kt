/*
 * Builds a MidnightInCallService with Robolectric and feeds it android.telecom.Call objects made
 * through hidden constructors. Each call is wired to a proxy IInCallAdapter that records every
 * request the app sends to Telecom. The tests check what the app shows in PhoneCalls, in its call
 * notification and in CallRecents. They also check that taps on the call screen and the
 * notification's buttons reach Telecom as the expected requests, in order. The service is
 * destroyed after each test so the shared call list starts empty.
 */
package com.renvotro.midnightmessenger.calling

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.ParcelableCall
import android.telecom.Phone
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.android.internal.telecom.IInCallAdapter
import com.renvotro.midnightmessenger.host.AppRunner
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Carrier calls while the app is the phone's dialer: Telecom hands them to MidnightInCallService. */
@RunWith(AppRunner::class)
class CallInCallServiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** What the service asked of Telecom, as "method:callId:argument". */
    private val toTelecom = mutableListOf<String>()

    /**
     * JUnit makes a new instance per test, so each test gets its own created service, which unbind
     * then destroys.
     */
    private val service = Robolectric.buildService(MidnightInCallService::class.java).create().get()

    /** As when Telecom unbinds: PhoneCalls, the process's own, is left empty for the next test. */
    @After
    fun unbind() = service.onDestroy()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles the main looper, then checks, up to 500 times with 20 ms sleeps between (about ten
     * seconds). If the check never passes it throws an AssertionError carrying what.
     */
    private fun until(what: String, check: () -> Boolean) {
        repeat(500) {
            idle()
            if (check()) return
            Thread.sleep(20)
        }
        throw AssertionError(what)
    }

    /** A ringing call from [number] as Telecom's Phone makes it from the system's parcel; the system then tells the service. */
    private fun ring(service: MidnightInCallService, id: String, number: String, state: Int = Call.STATE_RINGING, capabilities: Int = 0): Call {
        // The parcel holds what the Call will report: id, state, capabilities, an allowed tel:
        // handle and incoming direction. Empty lists fill the remaining collections.
        val parcel = ParcelableCall.ParcelableCallBuilder()
            .setId(id)
            .setState(state)
            .setCapabilities(capabilities)
            .setHandle(Uri.fromParts("tel", number, null))
            .setHandlePresentation(TelecomManager.PRESENTATION_ALLOWED)
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setCannedSmsResponses(emptyList())
            .setChildCallIds(emptyList())
            .setConferenceableCallIds(emptyList())
            .createParcelableCall()
        // Each adapter method is recorded as its name and arguments joined by colons; answerCall
        // for telecom-2 as audio only becomes "answerCall:telecom-2:0". The null return suits
        // methods that return nothing.
        val telecom = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, args ->
            toTelecom += listOf(m.name, *(args ?: emptyArray())).joinToString(":")
            null
        } as IInCallAdapter
        // Call's constructor is hidden, so reflection passes the service's mPhone, the id, an
        // InCallAdapter around the proxy, the package name and the int 35.
        val call = ReflectionHelpers.callConstructor(
            Call::class.java,
            ClassParameter.from(Phone::class.java, ReflectionHelpers.getField<Phone>(service, "mPhone")),
            ClassParameter.from(String::class.java, id),
            ClassParameter.from(InCallAdapter::class.java, InCallAdapter(telecom)),
            ClassParameter.from(String::class.java, ctx.packageName),
            ClassParameter.from(Int::class.javaPrimitiveType, 35),
        )
        // internalUpdate loads the parcel's state into the Call before the service hears of it, as
        // the system does.
        ReflectionHelpers.callInstanceMethod<Any>(
            call, "internalUpdate",
            ClassParameter.from(ParcelableCall::class.java, parcel),
            ClassParameter.from(Map::class.java, emptyMap<String, Call>()),
        )
        // The main looper is idled after onCallAdded so the service's updates to state and
        // notifications have run by the time the call is returned.
        service.onCallAdded(call)
        idle()
        return call
    }

    @Test
    fun ringingCarrierCallShowsThenGoesToRecentsAsMissed() {
        val call = ring(service, "telecom-1", "+15550109999")
        // single() fails unless exactly one call is shown.
        val shown = PhoneCalls.state.value.single()
        assertEquals(PhonePhase.RINGING, shown.phase)
        assertEquals("+15550109999", shown.label)
        // The ring notification is the only one with CATEGORY_CALL. Its full-screen intent is what
        // lets the call screen open over other content.
        val ring = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.category == Notification.CATEGORY_CALL }
        assertNotNull(ring.fullScreenIntent)

        // Removing the still-ringing call must empty the list and record the number as ended. A
        // carrier row marked MISSED must then appear in recents.
        service.onCallRemoved(call)
        idle()
        assertTrue(PhoneCalls.state.value.isEmpty())
        assertEquals("+15550109999", PhoneCalls.ended.value!!.number)
        until("no recents row") { CallRecents.state.value?.calls?.any { it.number == "+15550109999" } == true }
        val row = CallRecents.state.value!!.calls.first { it.number == "+15550109999" }
        assertEquals(RecentKind.CARRIER, row.kind)
        assertEquals(RecentDirection.MISSED, row.direction)
    }

    @Test
    fun answerOnTheCallScreenReachesTelecom() {
        ring(service, "telecom-2", "+15550108888")
        ActivityScenario.launch<PhoneCallActivity>(Intent(ctx, PhoneCallActivity::class.java)).use {
            // The ring animates for as long as it rings: the screen's clock moves only when told.
            compose.mainClock.autoAdvance = false
            compose.mainClock.advanceTimeBy(500)
            // Answering must send exactly one request to Telecom: answerCall for this id, audio
            // only.
            compose.onNode(hasContentDescription("Answer call")).performClick()
            compose.mainClock.advanceTimeBy(500)
            assertEquals(listOf("answerCall:telecom-2:${VideoProfile.STATE_AUDIO_ONLY}"), toTelecom)
        }
    }

    @Test
    fun theCallNotificationsButtonsReachTelecom() {
        ring(service, "telecom-3", "+15550107777")
        val ring = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.category == Notification.CATEGORY_CALL }
        // savedIntent reads back the intent inside each action's PendingIntent, so the buttons can
        // be fired directly as broadcasts.
        val buttons = ring.actions.map { shadowOf(it.actionIntent).savedIntent }
        val reject = buttons.single { it.action == PhoneAction.REJECT.name }
        // A tampered id, or a button the notification never has, does nothing.
        ctx.sendBroadcast(Intent(reject).putExtra("call", "telecom-3"))
        // The reject intent renamed to HOLD, an action this notification's buttons never use.
        ctx.sendBroadcast(Intent(reject).setAction(PhoneAction.HOLD.name))
        idle()
        assertTrue(toTelecom.toString(), toTelecom.isEmpty())
        // The untouched reject intent goes through and is recorded as rejectCall with the
        // arguments false and null.
        ctx.sendBroadcast(reject)
        idle()
        assertEquals(listOf("rejectCall:telecom-3:false:null"), toTelecom)
        assertTrue(buttons.any { it.action == PhoneAction.ANSWER.name })
    }

    @Test
    fun inCallControlsReachTelecom() {
        // The call starts active with hold capability, so the Hold control is offered.
        ring(service, "telecom-4", "+15550106666", Call.STATE_ACTIVE, Call.Details.CAPABILITY_HOLD or Call.Details.CAPABILITY_SUPPORT_HOLD)
        ActivityScenario.launch<PhoneCallActivity>(Intent(ctx, PhoneCallActivity::class.java)).use {
            compose.mainClock.autoAdvance = false
            compose.mainClock.advanceTimeBy(500)
            // The lower controls sit below the fold here: they are pressed as an accessibility service does.
            compose.onNode(hasContentDescription("Hold")).performSemanticsAction(SemanticsActions.OnClick)
            compose.onNode(hasContentDescription("Show keypad")).performClick()
            compose.mainClock.advanceTimeBy(500)
            // Pressing 5 starts its tone; idling past the tone's length lets it stop before End
            // call.
            compose.onNode(hasText("5") and hasClickAction()).performClick()
            // Each key sounds for 160 ms.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            compose.onNode(hasContentDescription("End call")).performSemanticsAction(SemanticsActions.OnClick)
            compose.mainClock.advanceTimeBy(500)
            // The order matters: hold, tone start, tone stop, then disconnect, all for the same
            // call id.
            assertEquals(listOf("holdCall:telecom-4", "playDtmfTone:telecom-4:5", "stopDtmfTone:telecom-4", "disconnectCall:telecom-4"), toTelecom)
        }
    }
}
