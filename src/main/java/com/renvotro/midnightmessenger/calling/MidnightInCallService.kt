/*
 * Acts as the app's Telecom in-call handler and mirrors every call into the shared `PhoneCalls`
 * state and one call notification. Each arriving `Call` gets a random string id, a `Seen` record
 * of when and how it started, and a callback that calls `publish()` on every change. `publish()`
 * rebuilds the view list for top-level calls and posts or cancels notification 7105. UI-facing
 * methods (`act`, `tone`, `merge`, `route`, `mute`, `selectLine`) look calls up by that id and
 * return false instead of throwing. When a call is removed, `record()` writes an ended-call
 * summary and a recents entry before tracking for it is dropped.
 */
package com.renvotro.midnightmessenger.calling

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.i18n.AppLanguage
import com.renvotro.midnightmessenger.notifications.NotificationBrand
import java.util.UUID

/** Telecom call controller: stable call ids, callback invalidation, and call-style UX. */
class MidnightInCallService : InCallService() {
    /**
     * Maps the generated id to its `Call`. The linked map keeps arrival order, so `publish()`
     * lists calls oldest first, and its `firstOrNull` picks prefer the earliest call.
     */
    private val tracked = linkedMapOf<String, Call>()
    /**
     * Keyed by the `Call` itself, so the exact callback object can be unregistered on removal or
     * destroy.
     */
    private val callbacks = linkedMapOf<Call, Call.Callback>()
    /**
     * Main-looper handler: call callbacks are delivered on it and delayed tone releases run on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Id of the ringing call the last posted notification was built for. It decides
     * `setOnlyAlertOnce`, so republishing the same ringing call does not alert again.
     */
    private var ringing: String? = null
    private val seen = linkedMapOf<Call, Seen>()

    /**
     * `at` is the wall-clock time the call was added and becomes the recents start time.
     * `incoming` is fixed at add time. `connectedAt` is filled on the first ACTIVE state and used
     * when Telecom reports no connect time.
     */
    private class Seen(val at: Long, val incoming: Boolean, var connectedAt: Long? = null)

    override fun onCreate() {
        super.onCreate()
        // Registered before any call arrives, because `publish()` and `onDestroy` act only while
        // `PhoneCalls.service` is this exact instance.
        PhoneCalls.service = this
        val s = AppLanguage.localized(this)
        val manager = getSystemService(NotificationManager::class.java)!!
        // The channel is created on every start. Android updates the name and description of an
        // existing channel with the same id instead of failing. Sound and vibration are turned off
        // on it.
        manager.createNotificationChannel(
            NotificationChannel("phone_calls", s.getString(R.string.notif_phone_channel_name), NotificationManager.IMPORTANCE_HIGH)
                .apply {
                    description = s.getString(R.string.notif_phone_channel_description)
                    setSound(null, null)
                    enableVibration(false)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                },
        )
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        // Identity check, so a repeated add of the same `Call` does not create a second id and
        // callback.
        if (tracked.values.any { it === call }) return
        val id = UUID.randomUUID().toString()
        tracked[id] = call
        // Clears the previous call's ended summary as soon as a new call appears.
        PhoneCalls.ended.value = null
        // `callDirection` exists only from API 29. On older devices only a call that is RINGING
        // when added counts as incoming, so any other call is later recorded as OUTGOING or
        // NO_ANSWER.
        val incomingDirection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            call.details.callDirection == Call.Details.DIRECTION_INCOMING
        seen[call] = Seen(
            System.currentTimeMillis(),
            call.state == Call.STATE_RINGING || incomingDirection,
        )
        val callback = object : Call.Callback() {
            override fun onStateChanged(call: Call, state: Int) {
                if (state == Call.STATE_ACTIVE) {
                    // Only the first ACTIVE sets the time, so a hold and resume (HOLDING then
                    // ACTIVE) does not restart the fallback call timer.
                    seen[call]?.let { if (it.connectedAt == null) it.connectedAt = System.currentTimeMillis() }
                }
                publish()
            }

            // Every other change simply rebuilds and republishes the whole list.
            override fun onDetailsChanged(call: Call, details: Call.Details) = publish()
            override fun onParentChanged(call: Call, parent: Call?) = publish()
            override fun onChildrenChanged(call: Call, children: MutableList<Call>) = publish()
            override fun onConferenceableCallsChanged(call: Call, conferenceableCalls: MutableList<Call>) = publish()
        }
        callbacks[call] = callback
        call.registerCallback(callback, handler)
        publish()
        // Non-ringing calls, such as outgoing dials, open the call screen at once. A ringing call
        // is surfaced through the full-screen intent that `publish()` attaches.
        if (call.state != Call.STATE_RINGING) showUi()
    }

    override fun onCallRemoved(call: Call) {
        // Runs before the tracking maps are cleared. Removing the `Seen` entry first means a call
        // is recorded at most once.
        seen.remove(call)?.let { record(call, it) }
        // Drops this call's pending tone release so no runnable for a removed id stays queued.
        tracked.entries.firstOrNull { it.value === call }?.key?.let { key ->
            tones.remove(key)?.let(handler::removeCallbacks)
        }
        callbacks.remove(call)?.let(call::unregisterCallback)
        tracked.entries.removeAll { it.value === call }
        publish()
        // The base class is notified only after local state is cleaned up.
        super.onCallRemoved(call)
    }

    private fun record(call: Call, seen: Seen) {
        // If reading details throws, nothing is recorded for the call.
        val details = runCatching { call.details }.getOrNull() ?: return
        // Conference children and the conference host are skipped, so only plain calls reach the
        // ended summary and recents.
        if (call.parent != null || details.hasProperty(Call.Details.PROPERTY_CONFERENCE)) return
        // Number only when presentation is allowed. It is the scheme-specific part of the handle
        // URI, capped at 64 characters, and a blank result becomes null.
        val number = details.handle
            ?.takeIf { details.handlePresentation == TelecomManager.PRESENTATION_ALLOWED }
            ?.schemeSpecificPart?.take(64)?.takeIf { it.isNotBlank() }
        // Telecom's connect time is preferred. A value of 0 or less means unset, so the locally
        // captured `connectedAt` is used instead.
        val connected = details.connectTimeMillis.takeIf { it > 0L } ?: seen.connectedAt
        val endedAt = System.currentTimeMillis()
        // A connected call is INCOMING or OUTGOING by direction. A never-connected incoming call
        // is MISSED, and a never-connected outgoing one is NO_ANSWER.
        val direction = when {
            connected != null && seen.incoming -> RecentDirection.INCOMING
            connected != null -> RecentDirection.OUTGOING
            seen.incoming -> RecentDirection.MISSED
            else -> RecentDirection.NO_ANSWER
        }
        // Whole seconds, clamped to 0..604800 (seven days). For example, connected at 1,000,000 ms
        // and ended at 1,095,500 ms gives 95. A negative gap from a clock change gives 0. A call
        // that never connected gets 0.
        val duration = connected?.let { ((endedAt - it) / 1_000L).coerceIn(0L, 604_800L).toInt() } ?: 0
        // The display text falls back to the localized private-number string, while the raw number
        // stays nullable.
        PhoneCalls.ended.value = EndedPhoneCall(
            number ?: words(R.string.notif_phone_private_number),
            number,
            duration,
            endedAt,
        )
        // The recents start time is when the call was added, not when it connected.
        CallRecents.record(
            RecentCall(
                CallRecentsModel.newId(),
                RecentKind.CARRIER,
                direction,
                seen.at,
                duration,
                number,
            ),
        )
    }

    override fun onCallAudioStateChanged(state: CallAudioState) {
        // Mirrored so `mute` and `route` can read it. Until the first report it is null, and both
        // of them return false.
        PhoneCalls.audio.value = state
    }

    override fun onCanAddCallChanged(canAddCall: Boolean) {
        PhoneCalls.addCallAllowed.value = canAddCall
    }

    /**
     * The `showDialpad` flag is ignored; the call screen is simply brought up.
     */
    override fun onBringToForeground(showDialpad: Boolean) = showUi()

    private fun showUi() {
        // Any exception from starting the activity is dropped, and the screen just does not open.
        runCatching {
            startActivity(Intent(this, PhoneCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
    }

    private fun publish() {
        // An instance that is no longer the registered service publishes nothing.
        if (PhoneCalls.service !== this) return
        PhoneCalls.addCallAllowed.value = canAddCall()
        // Only top-level calls are shown; conference children appear only through their parent.
        val ui = tracked.filterValues { it.parent == null }.map { (id, call) ->
            val details = call.details
            val lineDigits = details.handle
                ?.takeIf { details.handlePresentation == TelecomManager.PRESENTATION_ALLOWED }
                ?.schemeSpecificPart?.take(64)
            val conference = details.hasProperty(Call.Details.PROPERTY_CONFERENCE)
            // Restricted presentation shows the private-number text. Allowed presentation with
            // missing or blank digits shows the generic call text. For a conference, the
            // conference text replaces either one.
            val callTarget = if (details.handlePresentation == TelecomManager.PRESENTATION_ALLOWED) {
                lineDigits?.takeIf { it.isNotBlank() } ?: words(R.string.notif_phone_call)
            } else {
                words(R.string.notif_phone_private_number)
            }
            val label = if (conference) words(R.string.notif_phone_conference) else callTarget
            val phase = phase(call.state)
            // Other top-level calls that Telecom lists as conferenceable with this call. Each one
            // is then checked alone by `mergePair`.
            val mergePeers = tracked.filterValues { candidate ->
                candidate.parent == null && call.conferenceableCalls.any { it === candidate }
            }
            PhoneCallView(
                id,
                label,
                phase,
                details.can(Call.Details.CAPABILITY_HOLD),
                mergePeers.keys.filter { peer ->
                    LiveCallControls.mergePair(
                        id,
                        peer,
                        phase(call.state),
                        phase(mergePeers.getValue(peer).state),
                        listOf(peer),
                    )
                },
                conference && details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE),
                conference,
                lineDigits?.takeIf { !conference && it.isNotBlank() },
                details.connectTimeMillis.takeIf { it > 0L } ?: seen[call]?.connectedAt,
            )
        }
        PhoneCalls.publish(ui)
        val manager = getSystemService(NotificationManager::class.java)!!
        // A ringing call wins over any other non-ended call. With call A active and call B
        // ringing, the notification shows B with answer and reject.
        val primary = ui.firstOrNull { it.phase == PhonePhase.RINGING } ?: ui.firstOrNull { it.phase != PhonePhase.ENDED }
        if (primary == null) {
            // When no call is live, the notification goes away, and `ringing` is reset so the next
            // ring alerts again.
            manager.cancel(7105)
            ringing = null
            return
        }
        // The notification id 7105 is reused as the request code. `FLAG_IMMUTABLE` is required for
        // pending intents from API 31.
        val open = PendingIntent.getActivity(
            this,
            7105,
            Intent(this, PhoneCallActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // `ringing` still holds the previous post's id here. The same ringing id gets a silent
        // update, and a new one alerts.
        val builder = Notification.Builder(this, "phone_calls")
            .setSmallIcon(R.drawable.ic_stat_cher_ami)
            .setColor(NotificationBrand.ACCENT)
            .setContentTitle(AppLanguage.localized(this).getString(PhoneCallPolicy.titleRes(primary.phase)))
            .setContentText(words(R.string.notif_phone_controls_body))
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .setContentIntent(open)
            .setOnlyAlertOnce(ringing == primary.id)
        // The full-screen intent is attached only for a ringing call.
        if (primary.phase == PhonePhase.RINGING) builder.setFullScreenIntent(open, true)
        // `CallStyle` exists from API 31. Earlier devices get a plain notification without call
        // buttons, as do phases other than ringing, active or held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val person = Person.Builder().setName(words(R.string.notif_phone_call)).build()
            if (primary.phase == PhonePhase.RINGING) {
                builder.setStyle(
                    Notification.CallStyle.forIncomingCall(
                        person,
                        notificationAction(primary.id, PhoneAction.REJECT),
                        notificationAction(primary.id, PhoneAction.ANSWER),
                    ),
                )
            } else if (primary.phase in listOf(PhonePhase.ACTIVE, PhonePhase.HELD)) {
                builder.setStyle(
                    Notification.CallStyle.forOngoingCall(
                        person,
                        notificationAction(primary.id, PhoneAction.END),
                    ),
                )
            }
        }
        // Set after building, so the comparison above used the previous value.
        ringing = primary.id.takeIf { primary.phase == PhonePhase.RINGING }
        // A failure to post the notification is ignored.
        runCatching { manager.notify(7105, builder.build()) }
    }

    /**
     * All actions share request code 0. The per-call, per-action data URI makes each intent differ
     * under `Intent.filterEquals`, so `FLAG_UPDATE_CURRENT` does not overwrite another button's
     * intent.
     */
    private fun notificationAction(id: String, action: PhoneAction): PendingIntent =
        PendingIntent.getBroadcast(
            this,
            0,
            Intent(this, PhoneCallActionReceiver::class.java)
                .setAction(action.name)
                .setData(Uri.fromParts("midnight-call", "$id/${action.name}", null))
                .putExtra("call", id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Returns false for an unknown id, a refusal by `PhoneCallPolicy`, or any exception. Since
     * `runCatching` is inline, the TONE branch returns false from `act` itself.
     */
    internal fun act(id: String, action: PhoneAction): Boolean {
        val call = tracked[id] ?: return false
        if (!PhoneCallPolicy.allowed(phase(call.state), action, call.details.can(Call.Details.CAPABILITY_HOLD))) return false
        return runCatching {
            when (action) {
                PhoneAction.ANSWER -> call.answer(VideoProfile.STATE_AUDIO_ONLY)
                // Rejects without sending a text reply.
                PhoneAction.REJECT -> call.reject(false, null)
                PhoneAction.END -> call.disconnect()
                PhoneAction.HOLD -> call.hold()
                PhoneAction.RESUME -> call.unhold()
                PhoneAction.TONE -> return false
            }
            true
        }.getOrDefault(false)
    }

    /**
     * At most one pending tone release per call id.
     */
    private val tones = linkedMapOf<String, Runnable>()

    /**
     * Each accepted digit sounds for 160 ms. A new digit within that window cancels the earlier
     * release and schedules its own. The release stops the tone only if the id still maps to the
     * same `Call`.
     */
    internal fun tone(id: String, digit: Char): Boolean {
        val call = tracked[id] ?: return false
        if (!PhoneCallPolicy.tone(digit) || !PhoneCallPolicy.allowed(phase(call.state), PhoneAction.TONE)) return false
        return runCatching {
            tones.remove(id)?.let(handler::removeCallbacks)
            call.playDtmfTone(digit)
            Runnable {
                if (tracked[id] === call) runCatching { call.stopDtmfTone() }
                tones.remove(id)
            }.also {
                tones[id] = it
                handler.postDelayed(it, 160)
            }
            true
        }.getOrDefault(false)
    }

    /** Cancel delayed tone releases and immediately silence any started tone. */
    internal fun stopTones() {
        tones.values.forEach(handler::removeCallbacks)
        tones.clear()
        // Sends a stop to every tracked call, not only those with a pending release; errors are
        // ignored.
        for (call in tracked.values) runCatching { call.stopDtmfTone() }
    }

    /** Call-capable phone accounts as reported by Telecom; empty without permission. */
    internal fun lines(): List<PhoneAccountHandle> {
        // Without the permission the query is skipped. A `SecurityException` from Telecom is also
        // turned into an empty list.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return emptyList()
        }
        return try {
            getSystemService(TelecomManager::class.java)!!.callCapablePhoneAccounts
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    internal fun selectLine(id: String, line: PhoneAccountHandle): Boolean {
        val call = tracked[id] ?: return false
        // A line can be chosen only while Telecom waits for an account, and only from the
        // currently reported lines. The false argument means the choice is not saved as a default.
        if (call.state != Call.STATE_SELECT_PHONE_ACCOUNT || line !in lines()) return false
        return runCatching {
            call.phoneAccountSelected(line, false)
            true
        }.getOrDefault(false)
    }

    internal fun lineLabel(line: PhoneAccountHandle, index: Int): String =
        runCatching {
            getSystemService(TelecomManager::class.java)!!.getPhoneAccount(line)?.label
                ?.toString()
                ?.let(PhoneHandoffLabels::clean)
        }.getOrNull() ?: words(R.string.notif_phone_mobile_line, index + 1)

    /**
     * Resolves against a freshly localized context on every call.
     */
    private fun words(resId: Int, vararg args: Any): String =
        AppLanguage.localized(this).getString(resId, *args)

    internal fun mute(): Boolean {
        // Toggles against the last reported audio state. The new state arrives later through
        // `onCallAudioStateChanged`.
        val state = PhoneCalls.audio.value ?: return false
        return runCatching {
            setMuted(!state.isMuted)
            true
        }.getOrDefault(false)
    }

    /**
     * With a peer id, the two calls are conferenced. Without one, the existing conference is asked
     * to merge.
     */
    internal fun merge(id: String, peerId: String?): Boolean {
        val source = tracked[id] ?: return false
        if (source.parent != null || !LiveCallControls.canMerge(phase(source.state))) return false
        return runCatching {
            if (peerId != null) {
                val peer = tracked[peerId] ?: return false
                // The conferenceable candidates are passed so `mergePair` can confirm that the
                // peer is among them.
                val peerMap = tracked.filterValues { candidate -> source.conferenceableCalls.any { it === candidate } }
                if (
                    peer.parent != null ||
                    !LiveCallControls.mergePair(
                        id,
                        peerId,
                        phase(source.state),
                        phase(peer.state),
                        peerMap.keys.toList(),
                    )
                ) return false
                source.conference(peer)
            } else {
                // Merging without a peer needs the call to already be a conference that can merge.
                if (!source.details.hasProperty(Call.Details.PROPERTY_CONFERENCE) || !source.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE)) return false
                source.mergeConference()
            }
            true
        }.getOrDefault(false)
    }

    internal fun route(route: Int): Boolean {
        val state = PhoneCalls.audio.value ?: return false
        // Only the four listed routes are accepted, and the route's bit must be set in the
        // supported mask. For example, a mask of earpiece and speaker with a Bluetooth request
        // gives `and` = 0, so the result is false.
        if (route !in listOf(
                CallAudioState.ROUTE_EARPIECE,
                CallAudioState.ROUTE_SPEAKER,
                CallAudioState.ROUTE_WIRED_HEADSET,
                CallAudioState.ROUTE_BLUETOOTH,
            ) || (state.supportedRouteMask and route) == 0
        ) return false
        return runCatching {
            @Suppress("DEPRECATION")
            setAudioRoute(route)
            true
        }.getOrDefault(false)
    }

    override fun onDestroy() {
        // Local state is cleared and callbacks are unregistered before the service goes away.
        seen.clear()
        stopTones()
        callbacks.forEach { (call, callback) -> call.unregisterCallback(callback) }
        callbacks.clear()
        tracked.clear()
        // Shared state is reset only if it still points here, so a newer instance's state is not
        // wiped.
        if (PhoneCalls.service === this) {
            PhoneCalls.service = null
            PhoneCalls.publish(emptyList())
            PhoneCalls.audio.value = null
            PhoneCalls.addCallAllowed.value = false
        }
        getSystemService(NotificationManager::class.java)!!.cancel(7105)
        super.onDestroy()
    }

    companion object {
        /**
         * Maps Telecom call states to UI phases; any state not listed becomes OTHER.
         */
        internal fun phase(state: Int): PhonePhase = when (state) {
            Call.STATE_NEW -> PhonePhase.NEW
            Call.STATE_DIALING -> PhonePhase.DIALING
            Call.STATE_RINGING -> PhonePhase.RINGING
            Call.STATE_HOLDING -> PhonePhase.HELD
            Call.STATE_ACTIVE -> PhonePhase.ACTIVE
            Call.STATE_DISCONNECTED -> PhonePhase.ENDED
            Call.STATE_SELECT_PHONE_ACCOUNT -> PhonePhase.SELECT_LINE
            Call.STATE_CONNECTING -> PhonePhase.CONNECTING
            Call.STATE_DISCONNECTING -> PhonePhase.DISCONNECTING
            else -> PhonePhase.OTHER
        }
    }
}
