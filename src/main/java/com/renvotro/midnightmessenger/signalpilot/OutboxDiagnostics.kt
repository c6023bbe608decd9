/*
 * Gathers flush counters and timings under one monitor and renders them as one status line. A run
 * is opened by started and closed by ended, and the duration is measured between the two calls.
 * skippedBusy and skippedDown count refused runs, and keyShare adds key-share cost. line joins all
 * of this with the queue state passed in by the caller.
 */
package com.renvotro.midnightmessenger.signalpilot

import kotlin.math.max

/**
 * What the outbox has been doing: durations, counts, and the word of how the
 * last flush ended. A send error is reduced to a code made of letters, digits
 * and underscores before it is kept.
 */
class OutboxDiagnostics {
    var flushes = 0
        private set
    var busySkips = 0
        private set
    var downSkips = 0
        private set
    var lastStartedAt: Long? = null
        private set
    var lastEndedAt: Long? = null
        private set
    var lastDurationMs = 0L
        private set
    var longestDurationMs = 0L
        private set
    var lastStop = FlushStop.DONE
        private set
    var lastStopCode: String? = null
        private set
    var recipientSkips = 0
        private set
    var lastKeyShareMs = 0L
        private set
    var lookupsSkipped = 0
        private set

    @Synchronized fun started(now: Long) { flushes++; lastStartedAt = now }
    @Synchronized fun skippedBusy() { busySkips++ }
    @Synchronized fun skippedDown() { downSkips++ }

    @Synchronized fun ended(now: Long, stop: FlushStop, code: String? = null, recipientSkips: Int = 0) {
        lastEndedAt = now
        // If started never ran, the duration is 0, and a clock that went backwards also clamps to
        // 0. For example, a start at 1000 and an end at 3500 give 2500.
        lastDurationMs = max(0L, now - (lastStartedAt ?: now))
        longestDurationMs = max(longestDurationMs, lastDurationMs)
        lastStop = stop
        // A stop with no code clears the previous code.
        lastStopCode = code?.let(::safeCode)
        this.recipientSkips = recipientSkips
    }

    @Synchronized fun keyShare(tookMs: Long, skippedLookups: Int) {
        lastKeyShareMs = max(0L, tookMs)
        // Only lookupsSkipped accumulates, and a negative count adds nothing.
        lookupsSkipped += max(0, skippedLookups)
    }

    @Synchronized
    fun line(waiting: Int, oldestQueuedAt: Long?, now: Long): String {
        val parts = mutableListOf<String>()
        var head = "Outbox: $waiting waiting"
        if (waiting > 0 && oldestQueuedAt != null) {
            head += ", oldest ${duration(max(0L, now - oldestQueuedAt))}"
        }
        parts += head

        val ended = lastEndedAt
        val started = lastStartedAt
        // A start later than the last end means a run is in progress, which the else branch
        // reports. Equal times count as finished.
        if (ended != null && (started == null || started <= ended)) {
            var s = "last flush ${duration(max(0L, now - ended))} ago, took ${seconds(lastDurationMs)}"
            if (longestDurationMs > lastDurationMs) s += " (longest ${seconds(longestDurationMs)})"
            if (lastStop != FlushStop.DONE) {
                s += ", stopped: ${lastStop.word}"
                // A code that filtering left empty is not shown.
                lastStopCode?.takeIf { it.isNotEmpty() }?.let { s += " ($it)" }
            }
            if (recipientSkips > 0) s += ", $recipientSkips recipients skipped"
            parts += s
        } else if (started != null) {
            parts += "a flush is running since ${duration(max(0L, now - started))}"
        }

        parts += "$flushes flushes, $busySkips busy" + if (downSkips > 0) ", $downSkips offline" else ""
        if (lastKeyShareMs > 0L || lookupsSkipped > 0) {
            parts += "key share ${seconds(lastKeyShareMs)}, $lookupsSkipped lookups skipped"
        }
        return parts.joinToString(" \u00b7 ")
    }

    /**
     * safeCode lowercases, drops other characters and keeps at most 40, so "Net-Timeout!" becomes
     * "nettimeout".
     */
    companion object {
        /** A code is letters, digits, and underscores; nothing else gets rendered. */
        fun safeCode(code: String): String =
            code.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '_' }.take(40)

        /**
         * Sub-second parts are truncated. 125000 becomes "2m 05s", and 3725000 becomes "1h 02m",
         * so seconds are dropped past an hour.
         */
        fun duration(ms: Long): String {
            val s = ms / 1000
            return when {
                s < 60 -> "${s}s"
                s < 3600 -> "${s / 60}m ${(s % 60).toString().padStart(2, '0')}s"
                else -> "${s / 3600}h ${(s % 3600 / 60).toString().padStart(2, '0')}m"
            }
        }

        fun seconds(ms: Long): String {
            // 1249 gives (1249+50)/100=12, shown as "1.2s". 1250 gives 13, shown as "1.3s".
            val t = (max(0L, ms) + 50) / 100 // one decimal, rounded
            return "${t / 10}.${t % 10}s"
        }
    }
}
