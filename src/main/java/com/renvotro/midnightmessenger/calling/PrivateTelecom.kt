package com.renvotro.midnightmessenger.calling

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log

import androidx.core.content.edit

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.i18n.AppLanguage
import com.renvotro.midnightmessenger.signal.CallEnd
import com.renvotro.midnightmessenger.signal.CallPhase
import com.renvotro.midnightmessenger.signal.CallState
import com.renvotro.midnightmessenger.signal.CallTones
import com.renvotro.midnightmessenger.signal.SignalCallNotifications
import com.renvotro.midnightmessenger.signal.SignalCalls

import io.livekit.android.audio.AudioHandler

import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Hands the private call to the Android calling system through a self-managed Telecom account, for
 * the system's call handling, audio routing and Bluetooth. Telecom only decides yes or no: when it
 * refuses or fails, the app handles the call on its own.
 */
object PrivateTelecom {

    private const val TAG = "PrivateTelecom"
    private const val PREFS = "private_telecom_v1"
    private const val KEY_ENABLED = "enabled"
    private const val ACCOUNT_ID = "midnight-private-calls"
    private const val TELECOM_WAIT_MS = 1500L

    // Flag in a connection request's extras marking a voice-preview request.
    const val EXTRA_PREVIEW = "app.midnightselect.telecom.PREVIEW"

    // Token that binds a Telecom connection request to the session that asked for it, so requests
    // from two calls can never be crossed.
    const val EXTRA_SESSION = "app.midnightselect.telecom.SESSION"

    private val main = Handler(Looper.getMainLooper())

    /**
     * The state last passed to onState; the previous state for the next diff.
     */
    private var last: CallState? = null

    internal var previewConnection: PrivateConnection? = null

    /** On by default on supported devices; the user can turn it off in settings. */
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true) &&
            supported(context)

    fun setEnabled(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { putBoolean(KEY_ENABLED, on) }
        // Turning it off → unregister the phone account.
        if (!on) runCatching { telecom(context)?.unregisterPhoneAccount(handle(context)) }
    }

    /** Whether the device supports Telecom / connection services. */
    fun supported(context: Context): Boolean {
        val pm = context.packageManager
        return pm.hasSystemFeature(PackageManager.FEATURE_TELECOM) ||
            pm.hasSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE)
    }

    internal fun mayManageCalls(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.MANAGE_OWN_CALLS) == PackageManager.PERMISSION_GRANTED

    internal fun handle(context: Context) = PhoneAccountHandle(
        ComponentName(context, PrivateConnectionService::class.java), ACCOUNT_ID,
    )

    private fun telecom(context: Context) = context.getSystemService(TelecomManager::class.java)

    /**
     * Runs the steps [PrivateTelecomPlan] derives from the change between the previous and the new
     * call state. Unsupported / turned off / no MANAGE_OWN_CALLS / registration fails → nothing
     * happens, and the app drives the call by itself.
     */
    fun onState(context: Context, state: CallState?) {
        val ctx = context.applicationContext
        val prev = last
        // last is updated before the steps run, so the next call to onState diffs against this
        // state.
        last = state
        for (step in PrivateTelecomPlan.steps(prev, state)) run(ctx, step, state)
    }

    /**
     * Ends the Telecom side of a private call that ended without a state change [onState] could act
     * on, so the system-side call is not left hanging.
     */
    fun endCall(context: Context, end: CallEnd?, incoming: Boolean) {
        // Without a session nothing was handed to Telecom, so there is nothing to end.
        if (session == null) return
        run(context.applicationContext, TelecomStep.Disconnect(PrivateTelecomPlan.cause(end, incoming)), null)
    }

    /** Carries out one [TelecomStep] against Telecom. */
    private fun run(ctx: Context, step: TelecomStep, state: CallState?) {
        when (step) {
            is TelecomStep.Disconnect -> {
                val s = session ?: return
                // Clearing the session and marking it over first means a connection request still
                // in flight for this call is answered with a failed connection.
                session = null
                s.over = true
                s.connection?.let { c ->
                    runCatching { c.setDisconnected(DisconnectCause(step.cause)) }
                    // Release the connection once it is marked disconnected.
                    runCatching { c.destroy() }
                }
                // complete() has no effect when the outcome is already set, so a call Telecom took
                // stays true; a waiter that had no answer yet gets false.
                s.outcome.complete(false)
            }

            is TelecomStep.AddIncoming -> {
                // Any guard failing leaves no session, so awaitTelecom returns false and the app
                // carries the call.
                if (!isEnabled(ctx) || !mayManageCalls(ctx) || !register(ctx)) return
                // A fresh random token per call keeps requests from different calls apart.
                val s = Session(UUID.randomUUID().toString(), incoming = true, video = step.video, group = false)
                session = s
                // If Telecom refuses the call, the app handles it itself.
                val extras = Bundle().apply {
                    putBundle(
                        TelecomManager.EXTRA_INCOMING_CALL_EXTRAS,
                        Bundle().apply { putString(EXTRA_SESSION, s.token) },
                    )
                    putInt(TelecomManager.EXTRA_INCOMING_VIDEO_STATE, videoState(step.video))
                }
                // Only a thrown exception counts as refusal here; Telecom's actual answer arrives
                // later through createConnection or creationFailed.
                runCatching { telecom(ctx)?.addNewIncomingCall(handle(ctx), extras) }
                    .onFailure { Log.w(TAG, "incoming refused: ${it.javaClass.simpleName}"); failed(s) }
            }

            is TelecomStep.PlaceOutgoing -> {
                if (!isEnabled(ctx) || !mayManageCalls(ctx) || !register(ctx)) return
                val s = Session(UUID.randomUUID().toString(), incoming = false, video = step.video, group = step.group)
                session = s
                val extras = Bundle().apply {
                    putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(ctx))
                    putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, videoState(step.video))
                    putBundle(
                        TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS,
                        Bundle().apply { putString(EXTRA_SESSION, s.token) },
                    )
                }
                // The address is a placeholder: the app carries the call itself, Telecom never dials.
                if (ctx.checkSelfPermission(Manifest.permission.MANAGE_OWN_CALLS) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    runCatching { telecom(ctx)?.placeCall(Uri.fromParts("sip", "midnight-select", null), extras) }
                        .onFailure { Log.w(TAG, "outgoing refused: ${it.javaClass.simpleName}"); failed(s) }
                }
            }

            TelecomStep.SetActive -> {
                val s = session ?: return
                s.active = true
                // The connection may not exist yet; the active flag is kept for
                // PrivateConnection.start.
                s.connection?.setActive()
            }
        }
    }

    /** A call Telecom refused is not fatal; the app handles the call itself. */
    private fun failed(s: Session) {
        // Clear only if s is still current, so a refusal arriving late never drops a newer call's
        // session.
        if (session === s) session = null
        s.outcome.complete(false)
    }

    /** Registers or updates the self-managed phone account. */
    private fun register(context: Context): Boolean = runCatching {
        val localized = AppLanguage.localized(context)
        val account = PhoneAccount.builder(handle(context), localized.getString(R.string.telecom_account_label))
            .setShortDescription(localized.getString(R.string.telecom_account_description))
            // Self-managed account with video calling.
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED or
                PhoneAccount.CAPABILITY_VIDEO_CALLING or
                PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING)
            .setSupportedUriSchemes(listOf("sip"))
            .setExtras(Bundle().apply {
                // Keep these calls out of the system call log.
                if (Build.VERSION.SDK_INT >= 30) {
                    // This extra exists only from API 30.
                    putBoolean(PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS, false)
                }
            })
            .build()
        // No TelecomManager counts as a failed registration.
        telecom(context)?.registerPhoneAccount(account) ?: return false
        true
    }.onFailure { Log.w(TAG, "register: ${it.javaClass.simpleName}") }.getOrDefault(false)

    /**
     * One call handed to Telecom: [token] binds connection requests to it, [connection] is the live
     * Telecom connection, and [outcome] tells whether Telecom took the call.
     */
    class Session(
        val token: String,
        val incoming: Boolean,
        /** Video call or not: decides the video state passed to Telecom. */
        val video: Boolean,
        /** Group call flag passed on to the connection. */
        val group: Boolean,
    ) {
        var connection: PrivateConnection? = null
        var over = false
        /** Whether the call is already active when its connection is created (see [PrivateConnection.start]). */
        var active = false
        /** Completed once: true when Telecom took the call, false when it refused or the call ended. */
        val outcome = CompletableDeferred<Boolean>()
    }

    /**
     * At most one call is handed to Telecom at a time; a new incoming or outgoing step replaces
     * this.
     */
    private var session: Session? = null

    private var telecomMuted: Boolean? = null

    /** Our extras of a connection request: the incoming-call extras when present, else all extras. */
    private fun ourExtras(req: ConnectionRequest?): Bundle? {
        val all = req?.extras ?: return null
        // Incoming requests carry our extras nested under EXTRA_INCOMING_CALL_EXTRAS; for outgoing
        // calls the token is read from the top-level extras.
        return all.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) ?: all
    }

    internal fun createConnection(context: Context, req: ConnectionRequest?, isIncoming: Boolean): Connection {
        val ex = ourExtras(req)
        // The preview flag is read but does not change this flow.
        ex?.getBoolean(EXTRA_PREVIEW)
        val s = session
        // Bind by session token rather than by overall state (see EXTRA_SESSION).
        if (s == null || s.over || s.incoming != isIncoming ||
            ex?.getString(EXTRA_SESSION) != s.token
        ) {
            return Connection.createFailedConnection(DisconnectCause(DisconnectCause.CANCELED))
        }
        val conn = PrivateConnection(context.applicationContext, isIncoming, s.video, s.group)
        s.connection = conn
        // Reset so the first audio state of the new connection only sets the mute baseline instead
        // of being reported as a change.
        telecomMuted = null
        // A SetActive that ran before the connection existed is carried over here through
        // s.active.
        conn.start(s.active)
        // Creating the connection means the system has taken the call.
        s.outcome.complete(true)
        Log.i(TAG, "call is in Android's call system (" + (if (isIncoming) "incoming" else "outgoing") + ")")
        return conn
    }

    /** The system refused to build a connection; the app handles the call itself. */
    internal fun creationFailed(req: ConnectionRequest?) {
        val s = session ?: return
        val ex = ourExtras(req)
        // A refusal for another call's token is ignored.
        if (ex?.getString(EXTRA_SESSION) != s.token) return
        Log.i(TAG, "Android's call system refused the call; the app handles it alone")
        failed(s)
    }

    /**
     * Waits up to [TELECOM_WAIT_MS] for Telecom to take the current call; false when it refused,
     * failed or didn't answer in time.
     */
    suspend fun awaitTelecom(): Boolean {
        val s = session ?: return false
        val ok = withTimeoutOrNull(TELECOM_WAIT_MS) { s.outcome.await() } ?: false
        // Outcome true is not enough: the session may have been disconnected or replaced while
        // waiting. A timeout leaves the session in place, so a connection Telecom creates later
        // can still bind to it.
        return ok && session === s && s.connection != null
    }

    /** Whether Telecom routes the call to the speaker; null without a Telecom connection. */
    fun speakerOn(): Boolean? = session?.connection?.callAudioState?.let {
        it.route == CallAudioState.ROUTE_SPEAKER
    }

    /** Audio routes Telecom offers for the current call; null without a Telecom connection. */
    fun routes(): List<AudioRouteOption>? {
        val c = session?.connection ?: return null
        val a = c.callAudioState ?: return null
        val mask = a.supportedRouteMask
        val out = mutableListOf<AudioRouteOption>()
        if (mask and CallAudioState.ROUTE_EARPIECE != 0) out += AudioRouteOption(AudioRouteKind.EARPIECE)
        if (mask and CallAudioState.ROUTE_SPEAKER != 0) out += AudioRouteOption(AudioRouteKind.SPEAKER)
        if (mask and CallAudioState.ROUTE_WIRED_HEADSET != 0) out += AudioRouteOption(AudioRouteKind.WIRED)
        if (mask and CallAudioState.ROUTE_BLUETOOTH != 0) {
            for (d in runCatching { a.supportedBluetoothDevices.toList() }.getOrDefault(emptyList())) {
                out += AudioRouteOption(AudioRouteKind.BLUETOOTH,
                    runCatching { d.name }.getOrNull(), "bt:${d.address}")
            }
            // Bluetooth supported but no device listed or readable gives one generic entry without
            // a key.
            if (out.none { it.kind == AudioRouteKind.BLUETOOTH }) out += AudioRouteOption(AudioRouteKind.BLUETOOTH)
        }
        return out
    }

    /** The current audio route (for highlighting in the UI). */
    fun route(): AudioRouteOption? {
        val a = session?.connection?.callAudioState ?: return null
        return when (a.route) {
            // No active device known gives the generic Bluetooth entry.
            CallAudioState.ROUTE_BLUETOOTH -> a.activeBluetoothDevice?.let {
                AudioRouteOption(AudioRouteKind.BLUETOOTH, runCatching { it.name }.getOrNull(), "bt:${it.address}")
            } ?: AudioRouteOption(AudioRouteKind.BLUETOOTH)
            CallAudioState.ROUTE_WIRED_HEADSET -> AudioRouteOption(AudioRouteKind.WIRED)
            CallAudioState.ROUTE_SPEAKER -> AudioRouteOption(AudioRouteKind.SPEAKER)
            else -> AudioRouteOption(AudioRouteKind.EARPIECE)
        }
    }

    /** Switches the call's audio route through Telecom. */
    fun selectRoute(option: AudioRouteOption): Boolean {
        val c = session?.connection ?: return false
        // Choose a specific BT device.
        if (option.kind == AudioRouteKind.BLUETOOTH && option.key?.startsWith("bt:") == true) {
            // A device no longer in the list falls through to the generic Bluetooth route below.
            val dev = c.callAudioState?.supportedBluetoothDevices?.firstOrNull { "bt:${it.address}" == option.key }
            if (dev != null) return runCatching { c.requestBluetoothAudio(dev) }.isSuccess
        }
        val route = when (option.kind) {
            AudioRouteKind.SPEAKER -> CallAudioState.ROUTE_SPEAKER
            AudioRouteKind.WIRED -> CallAudioState.ROUTE_WIRED_HEADSET
            AudioRouteKind.BLUETOOTH -> CallAudioState.ROUTE_BLUETOOTH
            AudioRouteKind.EARPIECE -> CallAudioState.ROUTE_EARPIECE
        }
        return runCatching { c.setAudioRoute(route) }.isSuccess
    }

    /** Whether Telecom manages the current call's audio. */
    fun managesAudio(): Boolean = session?.connection != null

    /** Switches the speaker through Telecom. */
    fun setSpeaker(on: Boolean): Boolean {
        val c = session?.connection ?: return false
        // Speaker off → Bluetooth, then wired, then earpiece, whichever is supported; otherwise stay on the speaker.
        val mask = c.callAudioState?.supportedRouteMask ?: (CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER)
        val route = if (on) CallAudioState.ROUTE_SPEAKER else
            listOf(CallAudioState.ROUTE_BLUETOOTH, CallAudioState.ROUTE_WIRED_HEADSET, CallAudioState.ROUTE_EARPIECE)
                .firstOrNull { it and mask != 0 } ?: CallAudioState.ROUTE_SPEAKER
        return runCatching { c.setAudioRoute(route) }.isSuccess
    }

    /** Telecom's answer / reject: act only while the call is ringing in. */
    internal fun answer(context: Context) {
        // The phase check makes a repeated or late answer from Telecom a no-op once the call has
        // moved on.
        if (SignalCalls.state.value?.phase == CallPhase.RINGING_IN) SignalCalls.accept(context)
    }

    internal fun reject(context: Context) {
        if (SignalCalls.state.value?.phase == CallPhase.RINGING_IN) SignalCalls.decline(context)
    }

    /** Telecom's hang-up: declines a ringing call, otherwise hangs up. */
    internal fun end(context: Context) {
        when (SignalCalls.state.value?.phase) {
            CallPhase.RINGING_IN -> SignalCalls.decline(context)
            // No call or an ended call: nothing to do.
            CallPhase.ENDED, null -> Unit
            else -> SignalCalls.hangUp(context)
        }
    }

    internal fun silence(context: Context) = CallTones.silence(context)

    /** Telecom asks to show the incoming call: ring unless the call screen is already visible. */
    internal fun showIncoming(context: Context) {
        val s = SignalCalls.state.value ?: return
        if (s.phase != CallPhase.RINGING_IN || SignalCallNotifications.callScreenVisible) return
        SignalCallNotifications.ring(context, s.video, s)
    }

    /** Passes Telecom's route and mute changes on to SignalCalls; mute only when it changed. */
    internal fun audioChanged(c: PrivateConnection, a: CallAudioState?) {
        // Callbacks from a connection that is no longer the current one are ignored.
        if (a == null || session?.connection !== c) return
        val prevMuted = telecomMuted
        telecomMuted = a.isMuted
        SignalCalls.onTelecomAudio(
            a.route == CallAudioState.ROUTE_SPEAKER,
            if (prevMuted != null && prevMuted != a.isMuted) a.isMuted else null,
        )
    }

    private fun videoState(video: Boolean): Int =
        if (video) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY

    internal fun registerForPreview(context: Context): Boolean = false

    class AudioHandlerForTelecom(context: Context) : AudioHandler {
        private val app = context.applicationContext
        override fun start() {
            // Shortly after start: if Telecom manages the call but hasn't set communication mode, set it.
            main.postDelayed({
                val am = app.getSystemService(AudioManager::class.java) ?: return@postDelayed
                // Checked when the task runs, a second after start, so a call Telecom no longer
                // manages by then is left alone.
                if (managesAudio() && am.mode != AudioManager.MODE_IN_COMMUNICATION) {
                    Log.i(TAG, "communication mode set by the app (Telecom hadn't)")
                    runCatching { am.mode = AudioManager.MODE_IN_COMMUNICATION }
                }
            }, 1000)
        }
        override fun stop() {}
    }
}
