/*
 * Plays call tones and vibration as a singleton fed with call state snapshots. onState first plays
 * a one-shot cue for the change from the previous snapshot, then stores the new snapshot, then
 * update starts or stops the looping ringback and incoming ring as CallTonePolicy decides.
 * setScreenVisible and silence re-check or stop the ring using SignalCalls.state's current value.
 * The ring, ringback and cue slots each hold at most one MediaPlayer, which is released when it is
 * replaced or stopped. Only silenced is volatile, and the other fields are plain state shared by
 * every entry point.
 */
package com.renvotro.midnightmessenger.signal

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log

object CallTones {
    private const val TAG = "CallTones"

    /**
     * Holds the callId muted by silence. update keeps that call quiet, but a call with a different
     * id rings again.
     */
    @Volatile var silenced: String? = null
        private set

    /**
     * The previous snapshot, compared with the next one to choose a cue.
     */
    private var last: CallState? = null
    private var ring: MediaPlayer? = null
    private var ringback: MediaPlayer? = null
    private var cue: MediaPlayer? = null
    private var focus: AudioFocusRequest? = null
    /**
     * Stays true from startRing until stopRing even when the allowance was SILENT. This stops
     * repeated updates from re-reading settings or restarting the ring.
     */
    private var ringing = false
    private var screenVisible = false

    /**
     * quietHold is the cached QuietSignalAlerts answer for the call whose id is in quietAsked.
     */
    private var quietHold = false
    private var quietAsked: String? = null

    /**
     * Used for ringback and cues. The incoming ring builds its own ringtone attributes.
     */
    private val callAudio: AudioAttributes by lazy {
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }

    fun onState(
        context: Context,
        state: CallState?,
    ) {
        val app = context.applicationContext
        // The cue must be computed before last is replaced, or the new state would be compared
        // with itself and never produce a cue.
        CallTonePolicy.cue(last, state)?.let { playCue(app, it) }
        last = state
        update(app, state)
    }

    fun setScreenVisible(
        context: Context,
        visible: Boolean,
    ) {
        screenVisible = visible
        update(context.applicationContext, SignalCalls.state.value)
    }

    fun silence(context: Context) {
        // With no current call, silenced becomes null.
        silenced = SignalCalls.state.value?.callId
        stopRing(context.applicationContext)
    }

    fun stopAll(context: Context) {
        stopRingback()
        stopRing(context.applicationContext)
    }

    private fun update(
        context: Context,
        state: CallState?,
    ) {
        if (CallTonePolicy.ringback(state)) startRingback(context) else stopRingback()
        // ring returns false for a null state, so state is non-null inside this branch.
        if (CallTonePolicy.ring(state, screenVisible) && state?.callId != silenced) {
            startRing(context, state!!)
        } else {
            stopRing(context)
        }
    }

    private fun startRingback(context: Context) {
        // Keeps a single looping ringback, so repeated updates leave the tone running.
        if (ringback != null) return
        ringback = player(context, raw(context, "ms_call_ringback"), callAudio, looping = true)
        Log.i(TAG, "ringback ${if (ringback != null) "on" else "unavailable"}")
    }

    private fun stopRingback() {
        ringback?.let {
            // stop is wrapped because it throws IllegalStateException in some player states, and
            // release must still run.
            runCatching { it.stop() }
            it.release()
        }
        ringback = null
    }

    private fun playCue(
        context: Context,
        which: CallCue,
    ) {
        val audio = context.getSystemService(AudioManager::class.java)
        // If there is no AudioManager, the ringer is treated as normal.
        if (!CallTonePolicy.cueAllowed(which, audio?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL)) return
        // A new cue cuts off any cue that is still playing.
        cue?.release()
        cue =
            player(context, raw(context, which.raw), callAudio, looping = false)?.also { p ->
                if (which.volume < 1f) runCatching { p.setVolume(which.volume, which.volume) }
                p.setOnCompletionListener { done ->
                    done.release()
                    // Clears the slot only if this player is still the current cue, so a newer cue
                    // is not lost.
                    if (cue === done) cue = null
                }
            }
    }

    private fun startRing(
        context: Context,
        state: CallState,
    ) {
        if (ringing) return
        val audio = context.getSystemService(AudioManager::class.java)
        val notifications = context.getSystemService(NotificationManager::class.java)
        // Quiet alerts are consulted once per call.
        if (quietAsked != state.callId) {
            // After stopRing, a later startRing for the same call reuses the cached quietHold.
            quietAsked = state.callId
            quietHold = !QuietSignalAlerts.mayRing(context, state.peerAccountId, state.callId, state.groupId)
        }
        // If reading the policy fails or it is null, callsAllowed is false and senders default to
        // starred, so a priority filter then blocks the ring.
        val policy = runCatching { notifications?.notificationPolicy }.getOrNull()
        val filter = notifications?.currentInterruptionFilter ?: NotificationManager.INTERRUPTION_FILTER_ALL
        val dndBlocksCalls =
            CallTonePolicy.dndBlocksCalls(
                filter = filter,
                callsAllowed = policy != null && (policy.priorityCategories and NotificationManager.Policy.PRIORITY_CATEGORY_CALLS) != 0,
                callSenders = policy?.priorityCallSenders ?: NotificationManager.Policy.PRIORITY_SENDERS_STARRED,
            )
        val vibrateWhenRinging =
            runCatching {
                // The default of 1 and getOrDefault(true) mean the phone vibrates unless the
                // setting reads exactly 0.
                Settings.System.getInt(context.contentResolver, "vibrate_when_ringing", 1) == 1
            }.getOrDefault(true)
        val allowance = CallTonePolicy.allowance(audio?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL, dndBlocksCalls, quietHold)
        // Set before the silent return, so a silently shown call still counts as ringing until
        // stopRing.
        ringing = true
        if (allowance == RingAllowance.SILENT) {
            Log.i(TAG, "incoming call shown silently ($allowance)")
            return
        }
        if (allowance == RingAllowance.SOUND_AND_VIBRATION) {
            val attrs =
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            // Transient focus is requested only when sound plays, and stopRing abandons it.
            focus =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs)
                    .build()
                    .also { runCatching { audio?.requestAudioFocus(it) } }
            val tone =
                if (MidnightSounds.ring(context) == MidnightRing.MIDNIGHT) {
                    raw(context, "ms_midnight_ring")
                } else {
                    Settings.System.DEFAULT_RINGTONE_URI
                }
            // If the system default ringtone cannot be played, the bundled ring is used instead.
            ring = player(context, tone, attrs, looping = true) ?: player(context, raw(context, "ms_midnight_ring"), attrs, looping = true)
        }
        if (CallTonePolicy.vibrates(allowance, vibrateWhenRinging)) vibrate(context, MidnightSounds.ring(context))
        Log.i(TAG, "incoming call ringing ($allowance)")
    }

    private fun stopRing(context: Context) {
        // Nothing happens unless startRing ran, so the silence and stopAll calls can repeat
        // harmlessly.
        if (!ringing) return
        ringing = false
        ring?.let {
            runCatching { it.stop() }
            it.release()
        }
        ring = null
        focus?.let { r -> runCatching { context.getSystemService(AudioManager::class.java)?.abandonAudioFocusRequest(r) } }
        focus = null
        // Cancels vibration whether or not this call vibrated.
        vibrator(context)?.cancel()
    }

    private fun vibrate(
        context: Context,
        which: MidnightRing,
    ) {
        val vibrator = vibrator(context)?.takeIf { it.hasVibrator() } ?: return
        val pattern =
            if (which == MidnightRing.MIDNIGHT) {
                MidnightSounds.ORBIT
            } else {
                // Waits 0 ms, vibrates at amplitude 255 for 900 ms, then stays off for 900 ms.
                HapticPattern(timings = longArrayOf(0L, 900L, 900L), amplitudes = intArrayOf(0, 255, 0))
            }
        val effect =
            if (vibrator.hasAmplitudeControl()) {
                // A repeat index of 0 loops the whole waveform until cancel.
                VibrationEffect.createWaveform(pattern.timings, pattern.amplitudes, 0)
            } else {
                // Without amplitude control the amplitudes are dropped, and the timings alternate
                // between off and on.
                VibrationEffect.createWaveform(pattern.timings, 0)
            }
        val attrs =
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        runCatching { vibrator.vibrate(effect, attrs) }
    }

    private fun vibrator(context: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }

    private fun raw(
        context: Context,
        name: String,
    ): Uri = Uri.parse("android.resource://${context.packageName}/raw/$name")

    private fun player(
        context: Context,
        uri: Uri,
        attrs: AudioAttributes,
        looping: Boolean,
    ): MediaPlayer? {
        // created keeps a handle on the new player so that it can be released when setDataSource,
        // prepare or start throws.
        var created: MediaPlayer? = null
        return runCatching {
            MediaPlayer().also { created = it }.apply {
                setAudioAttributes(attrs)
                setDataSource(context, uri)
                isLooping = looping
                // Returning true marks the error as handled, which stops MediaPlayer from calling
                // its completion listener after the error.
                setOnErrorListener { broken, _, _ ->
                    runCatching { broken.release() }
                    true
                }
                // prepare blocks until the source is ready, and then playback starts right away.
                prepare()
                start()
            }
        }.getOrElse { e ->
            Log.w(TAG, "tone failed: ${e.javaClass.simpleName}")
            runCatching { created?.release() }
            null
        }
    }
}
