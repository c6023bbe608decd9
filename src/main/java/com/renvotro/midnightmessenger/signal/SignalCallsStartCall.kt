package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CallAction
import com.renvotro.midnightmessenger.signalpilot.CallCaps
import com.renvotro.midnightmessenger.signalpilot.ChatPayload

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The same key goes in the offer and is passed to connect.
 */
internal suspend fun startCall(
    peerAccountId: String,
    callId: String,
    gen: Long,
    app: Context,
    video: Boolean,
    key: ByteArray,
): Unit = coroutineScope {
    // Pick the call region while the peer is being rung.
    val regionChoiceDeferred = async { regionChoice(app) }
    SignalMessaging.ringCall(peerAccountId, callId)
    // The ring is sent before awaiting, so the region lookup overlaps it; a null region is still
    // sent with the offer.
    val region = regionChoiceDeferred.await()
    // The call may have ended while the region was being picked.
    if (!SignalCalls.isCurrent(gen)) return@coroutineScope
    // Record the chosen region on the call state.
    SignalCalls.mutableState.value
        ?.takeIf { SignalCalls.isCurrent(gen) }
        ?.let { SignalCalls.mutableState.value = it.copy(region = region) }
    // The chosen region travels with the offer.
    val sent = SignalMessaging.sendCall(
        app,
        peerAccountId,
        ChatPayload.Call(
            callId = callId,
            action = CallAction.OFFER,
            video = video,
            mediaKey = key,
            sentAt = System.currentTimeMillis(),
            region = region,
            // Advertise our own call capabilities.
            caps = CallCaps.MINE,
        ),
    )
    // The offer could not be delivered; end the call as failed.
    if (!sent) {
        SignalCalls.finish(CallNote(R.string.call_note_unreachable), CallEnd.FAILED, gen)
        return@coroutineScope
    }
    // Re-checked after sendCall: the call may have ended or left CALLING_OUT meanwhile, and then
    // offerDelivered stays unset.
    SignalCalls.mutableState.value
        ?.takeIf { SignalCalls.isCurrent(gen) && it.phase == CallPhase.CALLING_OUT }
        ?.let { SignalCalls.mutableState.value = it.copy(offerDelivered = true) }
    SignalCalls.connect(app, gen, callId, key, video)
}
