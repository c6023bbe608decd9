/*
 * Starts an outgoing one-to-one mesh call by building a DirectCall tied to the generation `gen`,
 * creating an SDP offer and sending it, with the media key, to the peer as a chat OFFER. If a
 * video offer fails or doesn't fit, the first call is released and a new voice-only call replaces
 * it. After each step, `isCurrent(gen)` is checked so that a superseded start stops quietly. Start
 * and send failures end through `finish` with `CallEnd.FAILED`.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.mesh.DirectCall
import com.renvotro.midnightmessenger.mesh.OfflineMesh
import com.renvotro.midnightmessenger.signalpilot.CallAction
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.signalpilot.DirectCallMedia

import kotlinx.coroutines.launch

/**
 * Start a 1-to-1 mesh call (voice or video). The offer (SDP and media list) is sent to the peer
 * over the mesh chat.
 */
internal suspend fun SignalCalls.startDirect(
    app: Context,
    peerAccountId: String,
    callId: String,
    gen: Long,
    key: ByteArray,
    wantsVideo: Boolean,
) {
    // A null from adoptDirect ends the start before any offer is built.
    var direct: DirectCall? = adoptDirect(gen, newCall(app, gen, callId)) ?: return

    // build the offer, degrading video to voice if the video offer doesn't fit
    var effectiveVideo = wantsVideo
    // runCatching turns a throwing offer into null, which is handled below.
    var offerSdp: String? = runCatching { direct?.offer(video = wantsVideo) }.getOrNull()
    if (effectiveVideo && (offerSdp == null || !DirectCallMedia.offerFits(offerSdp))) {
        // The oversized call is released before a second one is built; the field is cleared only
        // if it still points at this call.
        teardown.release(CallResource.DIRECT_CALL, offMain)
        if (this.direct === direct) this.direct = null
        if (!isCurrent(gen)) return
        direct = adoptDirect(gen, newCall(app, gen, callId)) ?: return
        effectiveVideo = false
        // Kept so the ringing note below keeps telling the user that video was dropped.
        directVoiceNote = CallNote(R.string.mesh_video_too_big)
        mutableState.value?.takeIf { isCurrent(gen) }?.let {
            mutableState.value = it.copy(video = false, note = directVoiceNote, cameraOn = false)
        }
        offerSdp = runCatching { direct?.offer(video = false) }.getOrNull()
    }
    if (!isCurrent(gen)) return

    // Still null here means even the voice offer failed.
    if (offerSdp == null) {
        finish(CallNote(R.string.call_note_start_failed), CallEnd.FAILED, gen)
        return
    }
    directOfferedVideo = effectiveVideo

    // surface our own preview
    mutableState.value?.takeIf { isCurrent(gen) }?.let {
        mutableState.value = it.copy(directLocal = direct?.localVideo)
    }

    val sent = SignalMessaging.sendCall(
        app, peerAccountId,
        ChatPayload.Call(
            callId = callId, action = CallAction.OFFER, video = effectiveVideo, mediaKey = key,
            sentAt = System.currentTimeMillis(),
            sdp = offerSdp, media = DirectCallMedia.mediaList(effectiveVideo),
        ),
    )
    if (!sent) {
        finish(CallNote(R.string.call_note_unreachable), CallEnd.FAILED, gen)
        return
    }
    OfflineMesh.refreshSoon()
    // while still calling out, show ringing unless the voice-only note is set
    mutableState.value?.takeIf { isCurrent(gen) && it.phase == CallPhase.CALLING_OUT }?.let {
        // For example, with effectiveVideo false and no voice note, this shows mesh_call_ringing.
        mutableState.value = it.copy(note = directVoiceNote ?: CallNote(
            if (effectiveVideo) R.string.mesh_video_ringing else R.string.mesh_call_ringing,
        ))
    }
}

/**
 * Each callback captures gen, so events from an old call can be matched against the current
 * generation.
 */
internal fun SignalCalls.newCall(app: Context, gen: Long, callId: String): DirectCall =
    DirectCall(
        context = app,
        onConnected = { markDirectConnected(gen) },
        onFailed = { scope.launch { failDirectNoPath(gen) } },
        onRemoteVideo = { track -> directRemoteVideo(callId, track) },
    )
