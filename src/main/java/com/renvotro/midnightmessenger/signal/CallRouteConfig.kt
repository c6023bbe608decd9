package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.CallRoutePlan
import com.renvotro.midnightmessenger.signalpilot.CallTurn
import com.renvotro.midnightmessenger.signalpilot.RelayRoute
import io.livekit.android.ConnectOptions
import java.util.concurrent.TimeUnit
import livekit.org.webrtc.PeerConnection
import okhttp3.OkHttpClient

/**
 * Builds the LiveKit connect options and the call's OkHttp client for the
 * direct and private call routes.
 */
object CallRouteConfig {
    /**
     * Direct routing: the given TURN server with all ICE transports allowed.
     * Without a TURN server the default connect options are used.
     */
    fun directOptions(turn: CallTurn?): ConnectOptions {
        // If no TURN server is given, nothing is overridden and LiveKit's default ICE setup
        // applies.
        if (turn == null) {
            return ConnectOptions()
        }
        val iceServer = PeerConnection.IceServer.builder(turn.urls)
            .setUsername(turn.username)
            .setPassword(turn.credential)
            .createIceServer()
        // The RTC configuration starts with an empty server list because the ICE servers are
        // passed to LiveKit through ConnectOptions.
        val rtcConfig = PeerConnection.RTCConfiguration(arrayListOf())
            .apply { iceTransportsType = PeerConnection.IceTransportsType.ALL }
        return ConnectOptions(iceServers = listOf(iceServer), rtcConfig = rtcConfig)
    }

    /**
     * Private-mode routing: the ONLY ICE server is the TURN server reached
     * through the local loopback port, and transports are relay-only.
     * Operator credentials, nothing else.
     */
    fun privateOptions(loopbackPort: Int, turn: CallTurn): ConnectOptions {
        // The TURN URL points at the loopback port, so this server is reached only through the
        // local port.
        val iceServer = PeerConnection.IceServer.builder(
            CallRoutePlan.loopbackTurnUrl(loopbackPort),
        ).setUsername(turn.username)
            .setPassword(turn.credential)
            .createIceServer()
        val rtcConfig = PeerConnection.RTCConfiguration(arrayListOf())
            .apply { iceTransportsType = PeerConnection.IceTransportsType.RELAY }
        return ConnectOptions(iceServers = listOf(iceServer), rtcConfig = rtcConfig)
    }

    /**
     * The call-only OkHttpClient, proxied through the HTTP tunnel on
     * [tunnelPort], with 45-second connect and read timeouts.
     */
    fun privateOkHttp(tunnelPort: Int): OkHttpClient = OkHttpClient.Builder()
        .proxy(RelayRoute.httpTunnel(tunnelPort))
        .connectTimeout(45, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()
}
