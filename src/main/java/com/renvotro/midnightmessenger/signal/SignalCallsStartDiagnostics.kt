/*
 * Runs the periodic call-quality loop for one call. Each round's statistics reports become a
 * sample, and the last eight samples form a window. That window is summarized into one reading,
 * which feeds the self, peer and per-group-member trackers and the tip. Their results are merged
 * into the current call state, and the diagnostics line is rebuilt. All trackers, the tip and the
 * window live only inside this loop, so a new call starts from fresh history.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.util.Log
import com.renvotro.midnightmessenger.signalpilot.CallDiagnostics
import com.renvotro.midnightmessenger.signalpilot.CallQuality
import io.livekit.android.room.Room
import kotlinx.coroutines.delay

/**
 * Samples the connection's statistics every two seconds for as long as generation [gen] is
 * current and [room] is still the bound room. Each round keeps the per-party quality levels,
 * the quality tip and the diagnostics line up to date.
 */
internal suspend fun SignalCalls.startDiagnostics(gen: Long, room: Room, connectMs: Long, context: Context) {
    // Trackers are kept across rounds, so each level can depend on earlier readings as well as the
    // current one.
    val tracker = CallQuality.Tracker()
    val peerTracker = CallQuality.Tracker()
    val tip = CallQuality.Tip()
    val groupTrackers = HashMap<String, CallQuality.Tracker>()
    val window = ArrayDeque<CallDiagnostics.Sample>()
    // Each new sample is built with the previous sample passed in.
    var prev: CallDiagnostics.Sample? = null
    // The room is compared by identity, so binding another room ends this loop even while the
    // generation is unchanged.
    while (isCurrent(gen) && SignalCalls.room === room) {
        // A failed stats round counts as empty: no sample is added, but the reading is still
        // recomputed from the existing window.
        val reports = runCatching { room.statsRound() }.getOrDefault(emptyList())
        val now = System.currentTimeMillis()
        if (reports.isNotEmpty()) {
            val sample = CallDiagnostics.sample(reports, now, prev)
            prev = sample
            window.addLast(sample)
            // With two-second rounds, eight samples cover about sixteen seconds.
            while (window.size > 8) window.removeFirst()
        }
        val reading = CallQuality.window(window.toList(), now)
        val selfReading = CallQuality.Reading(
            selfLivekit,
            reading.lossPct,
            reading.rttMs,
            reading.jitterMs,
            reading.frozenSec,
            reading.freezes,
        )
        val self = tracker.update(
            now,
            selfReading,
            selfReconnecting,
        )
        val theirs = peerTracker.update(now, peerLivekit?.let { CallQuality.Reading(it) }, peerAway)
        // Each group member is classified by its own tracker.
        val tiles = LinkedHashMap<String, CallQuality.Level>()
        for ((sid, livekit) in groupLivekit) {
            val t = groupTrackers.getOrPut(sid, CallQuality::Tracker)
            tiles[sid] = t.update(now, CallQuality.Reading(livekit), false)
        }
        val tipNow = tip.update(now, self)
        // Only the current generation's call takes the new readings.
        val s = mutableState.value?.takeIf { isCurrent(gen) }
        if (s != null) {
            // Only direct calls, which have no group id, get a weak line; group calls get
            // per-member tiles instead.
            val dm = s.groupId == null
            val line = if (dm) CallQuality.weakLine(self, theirs, CallQuality.rttOnly(selfReading)) else null
            if (s.myQuality != self || s.theirQuality != theirs) {
                Log.i("SignalCalls", "call quality: mine ${self.id}, theirs ${theirs.id}")
            }
            val next = s.copy(
                weak = line != null,
                myQuality = self,
                theirQuality = theirs,
                weakLine = line,
                qualityNumbers = reading,
                qualityTip = s.qualityTip || tipNow,
                groupQuality = if (dm) emptyMap() else tiles,
            )
            if (next != s) mutableState.value = next
        }
        if (reports.isNotEmpty()) {
            // The last sample is this round's, because non-empty reports appended it above.
            val sample = window.last()
            sample.rttMs?.let { lastRttMs = it.toLong() }
            diagnosticsLine = CallDiagnostics.line(
                connectMs,
                sample,
                audioRouteWord(context),
                region = diagnosticsRegion,
                e2ee = e2eeWatch.diagnostic(System.currentTimeMillis()),
            )
        }
        delay(2000L)
    }
}
