package com.renvotro.midnightmessenger.perf

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.os.Trace
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos

/**
 * Named elapsed-time checkpoints. Each finished measurement is logged under
 * [TAG], emitted as an async trace section on API 29+, and kept in a short
 * in-memory history readable through [recent].
 */
object PerfMarks {

    /**
     * Async trace sections are paired by name and cookie, so each moment keeps its own cookie.
     */
    enum class Moment(val label: String, val cookie: Int) {
        /** Process start to the chat list being on screen + reportFullyDrawn(). */
        LAUNCH("launch_to_chats", 1),

        /** Opening a chat to its content being drawn. */
        OPEN_CHAT("open_chat", 2),

        /** Send tap to the bubble being drawn. */
        SEND_BUBBLE("send_to_bubble", 3),

        /** Send tap to the message being sent. */
        SEND_SENT("send_to_sent", 4),

        /** Photo to the full image being drawn. */
        PHOTO("photo_full", 5),

        /** Call to RINGING. */
        CALL_RINGING("call_to_ringing", 6),
    }

    /** Grep target for the logcat lines. */
    const val TAG: String = "CarrierPerf"

    /** Async-section prefix for tracing (API 29+). */
    private const val TRACE_PREFIX: String = "CarrierPerf:"

    /** Most recent N results kept for the in-app readout. */
    private const val KEEP: Int = 20

    /** Whether any measurement is taken at all; see [enabledFor]. */
    val ENABLED: Boolean = enabledFor(
        debugBuild = false,
        perfMarksFlag = false,
    )

    /** The one expression weighing the build type and the flag. */
    fun enabledFor(debugBuild: Boolean, perfMarksFlag: Boolean): Boolean =
        debugBuild || perfMarksFlag

    // Start time per moment (elapsed realtime), -1 when not running.
    private val started = LongArray(Moment.values().size) { -1L }
    private val recent = ArrayDeque<Pair<Moment, Long>>()

    /** Latches so a recomposition can't report the launch twice. */
    private var launchReported = false

    /**
     * Wall-clock time of the send tap being measured, or Long.MAX_VALUE
     * when no send has been measured.
     */
    @Volatile
    private var sendTappedAt: Long = Long.MAX_VALUE

    fun start(moment: Moment) {
        if (!ENABLED) return
        startAt(moment, SystemClock.elapsedRealtime())
    }

    /**
     * One tap, two concurrent clocks: SEND_BUBBLE and SEND_SENT start at
     * the same instant.
     */
    fun startSend(tappedAtWallMs: Long) {
        if (!ENABLED) return
        // One timestamp is read once so both send moments start at exactly the same instant.
        val elapsedNow = SystemClock.elapsedRealtime()
        synchronized(this) { sendTappedAt = tappedAtWallMs }
        startAt(Moment.SEND_BUBBLE, elapsedNow)
        startAt(Moment.SEND_SENT, elapsedNow)
    }

    /** See [sendTappedAt]. */
    fun sendTappedAt(): Long = sendTappedAt

    private fun startAt(moment: Moment, elapsedNowMs: Long) {
        synchronized(this) { started[moment.ordinal] = elapsedNowMs }
        if (Build.VERSION.SDK_INT >= 29) {
            Trace.beginAsyncSection(TRACE_PREFIX + moment.label, moment.cookie)
        }
    }

    fun isRunning(moment: Moment): Boolean =
        ENABLED && synchronized(this) { started[moment.ordinal] >= 0L }

    /**
     * @return elapsed ms, or null if the moment wasn't running.
     */
    fun end(moment: Moment): Long? {
        if (!ENABLED) return null
        val ms = synchronized(this) {
            val s = started[moment.ordinal]
            // Inline synchronized makes this return null exit end() itself, so a moment that
            // wasn't running is never traced, logged or recorded.
            if (s < 0L) return null
            // Clearing the slot makes a second end() for the same start return null instead of
            // logging twice.
            started[moment.ordinal] = -1L
            val elapsed = SystemClock.elapsedRealtime() - s
            recent.addLast(moment to elapsed)
            // The history holds at most KEEP entries; the 21st result drops the oldest.
            while (recent.size > KEEP) recent.removeFirst()
            elapsed
        }
        // Tracing and logging happen outside the lock, using the elapsed value it returned.
        if (Build.VERSION.SDK_INT >= 29) {
            Trace.endAsyncSection(TRACE_PREFIX + moment.label, moment.cookie)
        }
        Log.i(TAG, line(moment, ms))
        return ms
    }

    /** The logcat line. */
    fun line(moment: Moment, ms: Long): String = "${moment.label} $ms ms"

    /**
     * The copy is taken under the lock so callers never see the deque change mid-read.
     */
    fun recent(): List<Pair<Moment, Long>> = synchronized(this) { recent.toList() }

    /**
     * The chats list is on screen: closes LAUNCH (measured from process
     * start when it was never started explicitly) and reports the activity
     * as fully drawn. Only the first call per process does anything.
     */
    fun chatsDrawn(context: Context) {
        if (!ENABLED) return
        synchronized(this) {
            // The latch is checked and set under one lock, so of concurrent callers only the first
            // reaches the code below.
            if (launchReported) return
            launchReported = true
        }
        // Process start uses the same elapsedRealtime clock, so an unstarted LAUNCH still measures
        // from process start.
        if (!isRunning(Moment.LAUNCH)) startAt(Moment.LAUNCH, Process.getStartElapsedRealtime())
        end(Moment.LAUNCH)
        context.findActivity()?.let { activity ->
            runCatching { activity.reportFullyDrawn() }
        }
    }

    /** Unwraps ContextWrappers down to the hosting Activity, or null. */
    private fun Context.findActivity(): Activity? {
        var c: Context = this
        while (c !is Activity) {
            if (c !is ContextWrapper) return null
            c = c.baseContext
        }
        return c
    }
}

/**
 * Ends [moment] once the frame after this composition has been drawn,
 * provided the moment is running.
 */
@Composable
fun PerfMarkOnDrawn(moment: PerfMarks.Moment, key: Any? = Unit) {
    if (!PerfMarks.ENABLED) return
    LaunchedEffect(key) {
        // A moment that isn't running skips the wait for a frame.
        if (!PerfMarks.isRunning(moment)) return@LaunchedEffect
        // This suspends until the next frame, so the end time includes this composition being
        // drawn.
        withFrameNanos { }
        PerfMarks.end(moment)
    }
}
