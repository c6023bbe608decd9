/*
 * Probes whether the call server's TURN relays really allocate, and returns a one-line report
 * built by CallRouteCheck. run picks a path: it is skipped while Tor is enabled, it probes per
 * region when the region listing offers a choice, and otherwise it fetches one call access. Both
 * paths build one PeerConnectionFactory, probe every TURN URL concurrently through allOf and one,
 * and dispose the factory in a finally block after all probes return. Each probe waits for a relay
 * candidate, gathering completion or offer failure, up to an eight-second timeout.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.privacy.TorController
import com.renvotro.midnightmessenger.signalpilot.CallRegions
import com.renvotro.midnightmessenger.signalpilot.CallRouteCheck
import com.renvotro.midnightmessenger.signalpilot.CallTurn
import com.renvotro.midnightmessenger.signalpilot.callRegions
import java.security.SecureRandom
import java.util.Base64
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription

/**
 * Verifies, for each TURN URL the call server publishes, that the relay
 * actually allocates.
 *
 * Each URL gets a fresh peer connection with that URL as its only ICE server
 * and the transport policy set to relay, so only a relay candidate that comes
 * back counts as a pass.
 */
object CallRouteTest {

    suspend fun run(context: Context): String = withContext(Dispatchers.IO) {
        // With Tor enabled the run is reported as not run with the reason hide_my_ip, before any
        // call server request is made.
        if (TorController.isEnabled(context)) return@withContext CallRouteCheck.notRun("hide_my_ip")
        // A listing is used only when its choice flag is set, so a null listing or a false choice
        // falls through to the single-access path below.
        val regions = SignalMessaging.callRegions()?.takeIf { it.choice }
        if (regions != null) return@withContext runPerRegion(context, regions)
        // Each access request gets a fresh random room id, and a null access is reported as
        // call_server_unreachable.
        val access = SignalMessaging.callAccess(newRoomId())
            ?: return@withContext CallRouteCheck.notRun("call_server_unreachable")
        // An access without TURN data yields a report line with an empty result list rather than a
        // not-run reason.
        val turn = access.turn
            ?: return@withContext CallRouteCheck.line(emptyList())
        // The factory is built only after the network checks, so the early returns above have
        // nothing to dispose.
        val factory = factory(context) ?: return@withContext CallRouteCheck.notRun("webrtc")
        try {
            CallRouteCheck.line(allOf(factory, turn))
        } finally {
            factory.dispose()
        }
    }

    /**
     * Every region's relays are walked in parallel on one shared factory.
     * A region whose call access can't be fetched is reported without results.
     */
    private suspend fun runPerRegion(
        context: Context,
        regions: CallRegions.Listing,
    ): String {
        // One factory serves every region, so it is disposed only after all regions have finished.
        val factory = factory(context) ?: return CallRouteCheck.notRun("webrtc")
        return try {
            val results =
                coroutineScope {
                    regions.regions
                        .map { region ->
                            async {
                                val access =
                                    SignalMessaging
                                        .callAccess(newRoomId(), region.id)
                                        ?.takeIf { it.region == null || it.region == region.id }
                                val turn = access?.turn
                                CallRouteCheck.RegionResults(
                                    region.id,
                                    when {
                                        // Null results mark a region whose access couldn't be
                                        // fetched, and an empty list marks one with access but no
                                        // TURN data.
                                        access == null -> null
                                        turn == null -> emptyList()
                                        else -> allOf(factory, turn)
                                    },
                                )
                            }
                        }.awaitAll()
                }
            CallRouteCheck.regionsLine(results)
        } finally {
            factory.dispose()
        }
    }

    /**
     * A failure inside initialize is swallowed; only a failure to build the factory returns null,
     * which callers report as not run for webrtc.
     */
    private fun factory(context: Context): PeerConnectionFactory? {
        runCatching {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions
                    .builder(context.applicationContext)
                    .createInitializationOptions(),
            )
        }
        return runCatching {
            PeerConnectionFactory.builder().createPeerConnectionFactory()
        }.getOrNull()
    }

    private suspend fun allOf(
        factory: PeerConnectionFactory,
        turn: CallTurn,
    ): List<CallRouteCheck.Result> =
        coroutineScope {
            // All URLs are probed at once, and awaitAll keeps the results in the same order as
            // turn.urls.
            turn.urls
                .map { url -> async { one(factory, url, turn.username, turn.credential) } }
                .awaitAll()
        }

    /** Gathers with the one URL as the only server and the policy set to relay. */
    private suspend fun one(
        factory: PeerConnectionFactory,
        url: String,
        username: String,
        credential: String,
    ): CallRouteCheck.Result {
        // The elapsed time covers setup, offer and gathering, so a probe that times out reports
        // about 8000 ms.
        val started = System.currentTimeMillis()
        val server =
            PeerConnection.IceServer
                .builder(url)
                .setUsername(username)
                .setPassword(credential)
                .createIceServer()
        val config =
            PeerConnection.RTCConfiguration(listOf(server)).apply {
                // The RELAY policy keeps host and server-reflexive candidates out of gathering, so
                // any candidate that arrives comes from the TURN server.
                iceTransportsType = PeerConnection.IceTransportsType.RELAY
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            }
        // Held outside the timeout block so the connection can still be disposed after a timeout
        // cancels the wait.
        var connection: PeerConnection? = null
        val reached =
            withTimeoutOrNull(WAIT_MS) {
                // Several callbacks can race to finish the probe, so each resume after the first
                // is guarded by isActive and the continuation resumes at most once.
                suspendCancellableCoroutine<Boolean> { cont ->
                    val observer =
                        object : PeerConnection.Observer {
                            override fun onIceCandidate(c: IceCandidate) {
                                // Only a relay candidate means the server allocated.
                                if (" typ relay" in c.sdp && cont.isActive) cont.resume(true)
                            }

                            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {
                                // Gathering finished without a relay candidate, so answer
                                // now rather than sitting out the timeout.
                                if (s == PeerConnection.IceGatheringState.COMPLETE && cont.isActive) cont.resume(false)
                            }

                            override fun onSignalingChange(s: PeerConnection.SignalingState) {}

                            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}

                            override fun onIceConnectionReceivingChange(b: Boolean) {}

                            override fun onAddStream(s: MediaStream) {}

                            override fun onRemoveStream(s: MediaStream) {}

                            override fun onDataChannel(d: DataChannel) {}

                            override fun onRenegotiationNeeded() {}

                            override fun onIceCandidatesRemoved(c: Array<IceCandidate>) {}
                        }
                    val created = factory.createPeerConnection(config, observer)
                    // A connection the factory refuses to create counts as a failed probe right
                    // away.
                    if (created == null) {
                        cont.resume(false)
                    } else {
                        connection = created
                        // A data channel gives the offer something to negotiate.
                        created.createDataChannel("route-test", DataChannel.Init())
                        created.createOffer(
                            object : SdpObserverAdapter() {
                                override fun onCreateSuccess(desc: SessionDescription) {
                                    // Setting the local description starts gathering; its
                                    // result is read off the candidates above.
                                    created.setLocalDescription(SdpObserverAdapter(), desc)
                                }

                                // A failed offer means gathering never starts, so the probe fails
                                // immediately instead of waiting.
                                override fun onCreateFailure(error: String?) {
                                    if (cont.isActive) cont.resume(false)
                                }
                            },
                            MediaConstraints(),
                        )
                    }
                }
            } ?: false
        // Disposal happens on every outcome, and runCatching keeps an error during disposal from
        // discarding the result.
        runCatching { connection?.dispose() }
        return CallRouteCheck.Result(url, reached, System.currentTimeMillis() - started)
    }

    /**
     * Sixteen random bytes in URL-safe Base64 without padding give 22 characters, so each id is
     * "call-" followed by 22 characters.
     */
    private fun newRoomId(): String = "call-" + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also(SecureRandom()::nextBytes))

    /**
     * Open so the offer observer can override just the two create callbacks, while a plain
     * instance serves as a do-nothing observer for setLocalDescription.
     */
    private open class SdpObserverAdapter : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}

        override fun onSetSuccess() {}

        override fun onCreateFailure(error: String?) {}

        override fun onSetFailure(error: String?) {}
    }

    /**
     * The wait for each URL in milliseconds; because URLs and regions run in parallel, a run waits
     * about this long once access has arrived, not this times the URL count.
     */
    private const val WAIT_MS = 8_000L
}
