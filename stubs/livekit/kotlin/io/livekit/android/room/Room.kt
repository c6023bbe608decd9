package io.livekit.android.room

// Part of the LiveKit stand-in (see io/livekit/android/LiveKit.kt).

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import java.util.Base64
import kotlinx.coroutines.flow.MutableSharedFlow
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import org.json.JSONObject

enum class DisconnectReason { CLIENT_INITIATED }

/** One phone's connection to a call room on [LiveKitServerStandIn]. */
class Room internal constructor(
    internal val context: Context,
    internal val options: RoomOptions,
    private val overrides: LiveKitOverrides,
) {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events = EventListenable<RoomEvent>(flow)

    val localParticipant = LocalParticipant(this)

    internal val remotes = java.util.concurrent.ConcurrentHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = LinkedHashMap(remotes)

    /** The room's end-to-end media key, when it has one. */
    internal val sharedKey: String? get() = options.e2eeOptions?.keyProvider?.sharedKey

    internal fun emit(event: RoomEvent) { flow.tryEmit(event) }

    /**
     * Joins the room [token] grants, on the server at [url]. The token is the relay's access token
     * (a JWT): its subject is our identity and its video grant names the room; an expired token or
     * one without a join grant is refused, as the server refuses it. Its signature is the server's
     * to check with its API secret, which this stand-in doesn't hold.
     */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        val claims = token.split('.').takeIf { it.size == 3 }
            ?.let { JSONObject(String(Base64.getUrlDecoder().decode(it[1]))) }
            ?: throw IllegalArgumentException("not an access token")
        val grant = claims.getJSONObject("video")
        val now = System.currentTimeMillis() / 1000
        if (!grant.optBoolean("roomJoin") || claims.optLong("exp", Long.MAX_VALUE) < now || claims.optLong("nbf", 0) > now) {
            throw IllegalStateException("the server refused the token")
        }
        localParticipant.identity = Participant.Identity(claims.getString("sub"))
        LiveKitServerStandIn.join(url, grant.getString("room"), this)
        overrides.audioOptions?.audioHandler?.start()
    }

    fun disconnect() {
        if (!LiveKitServerStandIn.leave(this, DisconnectReason.CLIENT_INITIATED)) return
        overrides.audioOptions?.audioHandler?.stop()
        emit(RoomEvent.Disconnected(this, null, DisconnectReason.CLIENT_INITIATED))
    }

    fun release() = disconnect()

    /** Readies a renderer for this room's video; the stand-in's renderers need nothing. */
    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) {}

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {}

    /** No media flows through the stand-in, so there are no RTP statistics to report. */
    fun getPublisherRTCStats(callback: RTCStatsCollectorCallback) =
        callback.onStatsDelivered(RTCStatsReport(System.currentTimeMillis() * 1000, emptyMap()))

    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) =
        callback.onStatsDelivered(RTCStatsReport(System.currentTimeMillis() * 1000, emptyMap()))
}
