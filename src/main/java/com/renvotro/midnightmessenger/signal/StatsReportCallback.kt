/*
 * Lets a suspending caller await a stats report by resuming its continuation when the collector
 * delivers one.
 */
package com.renvotro.midnightmessenger.signal

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

/** A one-shot continuation wrapper for a LiveKit peer-connection stats callback. */
internal class StatsReportCallback(
    private val continuation: CancellableContinuation<RTCStatsReport>,
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        // Skipped after cancellation or a prior resume, avoiding a second resume.
        if (continuation.isActive) continuation.resume(report)
    }
}
