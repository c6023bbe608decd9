/*
 * Represents one self-managed VoIP call to Telecom, labeled as a private, group or preview call
 * under a fixed sip address. Telecom's answer, reject, disconnect, abort, silence and audio
 * callbacks are forwarded to PrivateTelecom. A preview connection handles them itself instead:
 * answering goes active, and ending calls finishPreview with a matching cause. Logging happens
 * only for previews.
 */
package com.renvotro.midnightmessenger.calling

import android.content.Context
import android.net.Uri
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.i18n.AppLanguage

class PrivateConnection(
    private val context: Context,
    private val incoming: Boolean,
    video: Boolean,
    private val group: Boolean = false,
    private val preview: Boolean = false
) : Connection() {
    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        // Only mute is advertised, so hold is not offered, and onHold only logs.
        connectionCapabilities = CAPABILITY_MUTE
        audioModeIsVoip = true
        videoState = if (video) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY
        val text = AppLanguage.localized(context)
        val organization = text.getString(if (preview) R.string.telecom_preview_name
            else if (group) R.string.telecom_group_call_name else R.string.telecom_call_name)
        setCallerDisplayName(organization, TelecomManager.PRESENTATION_ALLOWED)
        setAddress(Uri.fromParts("sip", "midnight-select", null), TelecomManager.PRESENTATION_ALLOWED)
    }

    /**
     * Picks the first Telecom state: active when asked, otherwise ringing for incoming and dialing
     * for outgoing.
     */
    fun start(active: Boolean) = when {
        active -> setActive()
        incoming -> setRinging()
        else -> setDialing()
    }

    private fun log(what: String) {
        if (preview) Log.i("TelecomPreview", what)
    }

    override fun onShowIncomingCallUi() {
        log("showIncomingCallUi")
        // Preview mode does not start the real call screen.
        if (!preview) PrivateTelecom.showIncoming(context)
    }

    override fun onAnswer() {
        log("answer")
        if (preview) {
            setActive()
            return
        }
        PrivateTelecom.answer(context)
    }

    /**
     * The requested video state is ignored, so answering always takes the same path.
     */
    override fun onAnswer(videoState: Int) = onAnswer()

    override fun onReject() {
        log("reject")
        if (preview) {
            finishPreview(DisconnectCause.REJECTED)
            return
        }
        PrivateTelecom.reject(context)
    }

    /**
     * Reject reasons and reply messages are dropped, so every reject takes the same path.
     */
    override fun onReject(rejectReason: Int) = onReject()

    override fun onReject(replyMessage: String?) = onReject()

    override fun onDisconnect() {
        log("disconnect")
        if (preview) {
            finishPreview(DisconnectCause.LOCAL)
            return
        }
        PrivateTelecom.end(context)
    }

    override fun onAbort() {
        log("abort")
        if (preview) {
            finishPreview(DisconnectCause.CANCELED)
            return
        }
        PrivateTelecom.end(context)
    }

    override fun onSilence() {
        log("silence")
        if (!preview) PrivateTelecom.silence(context)
    }

    override fun onHold() = log("hold refused")

    /**
     * Sets the disconnect cause before destroy, so Telecom records why the call ended before the
     * connection is released.
     */
    fun finishPreview(cause: Int) {
        setDisconnected(android.telecom.DisconnectCause(cause))
        destroy()
    }

    @Deprecated("Telecom still calls it on every Android version this app supports")
    override fun onCallAudioStateChanged(state: CallAudioState?) {
        log("audio route ${state?.route} muted ${state?.isMuted}")
        // Passes this connection with the new route and mute state to PrivateTelecom.
        if (!preview) PrivateTelecom.audioChanged(this, state)
    }

    override fun onStateChanged(state: Int) {
        log("state ${stateToString(state)}")
    }
}
