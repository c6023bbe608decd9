package com.renvotro.midnightmessenger.signalpilot

/**
 * Watches the per-track E2EE cryptor states reported during a call and
 * tells when decryption has kept failing for longer than the debounce.
 *
 * State is kept per track key, so one track recovering never marks the
 * whole call healthy.
 */
class CallE2eeWatch(
    private val debounceMs: Long = DEBOUNCE_MS,
) {
    enum class State {
        NEW,
        OK,
        KEY_RATCHETED,
        MISSING_KEY,
        ENCRYPTION_FAILED,
        DECRYPTION_FAILED,
        INTERNAL_ERROR,
    }

    enum class Reason(val word: String) {
        MISSING_KEY("missing key"),
        DECRYPTION_FAILED("decryption failed"),
        INTERNAL_ERROR("internal error"),
    }

    private class Track {
        var failingSince: Long? = null
        var reason: Reason? = null
        var counted = false
    }

    private val tracks = HashMap<String, Track>()
    private var okSeen = false
    private var anyReport = false

    /** Failure episodes that survived the debounce so far. */
    var failures = 0
        private set

    /** Feed the state reported for one track. */
    fun report(trackKey: String, state: State, nowMs: Long) {
        anyReport = true
        val track = tracks.getOrPut(trackKey) { Track() }
        when (state) {
            State.OK, State.KEY_RATCHETED -> {
                okSeen = true
                track.failingSince = null
                track.reason = null
                // Clearing the flag lets a later failure streak on this track count as a new
                // episode.
                track.counted = false
            }
            State.MISSING_KEY, State.DECRYPTION_FAILED, State.INTERNAL_ERROR -> {
                // Only the first failure report sets the start, so repeated failures keep the
                // streak's original start time. The reason still follows the latest report.
                if (track.failingSince == null) track.failingSince = nowMs
                track.reason = reasonOf(state)
            }
            // NEW and ENCRYPTION_FAILED are ignored.
            State.NEW, State.ENCRYPTION_FAILED -> {}
        }
    }

    /**
     * A track went away — drop its streak.
     * Failures already counted keep counting.
     */
    fun forget(trackKey: String) {
        tracks.remove(trackKey)
    }

    /** A new room: drop all track streaks and the ok flag. */
    fun newRoom() {
        tracks.clear()
        // The failure count and anyReport survive a room change. Only reset() clears them.
        okSeen = false
    }

    fun reset() {
        newRoom()
        failures = 0
        anyReport = false
    }

    /** The reason of the oldest failure episode past the debounce, if any. */
    fun failing(nowMs: Long): Reason? {
        var oldest: Track? = null
        for (track in tracks.values) {
            val since = track.failingSince ?: continue
            // With a 3000 ms debounce and a streak starting at 1000, the track is skipped up to
            // 3999 and counts from 4000.
            if (nowMs - since < debounceMs) continue // still within the debounce
            if (!track.counted) {
                track.counted = true // count each episode once
                failures++
            }
            // The oldest track always has failingSince set, so the fallback is never used in the
            // comparison.
            if (oldest == null || since < (oldest.failingSince ?: Long.MAX_VALUE)) {
                oldest = track
            }
        }
        return oldest?.reason
    }

    /** True once a failure episode survived the debounce. */
    fun cantDecrypt(nowMs: Long): Boolean = failing(nowMs) != null

    /** Line for the in-call diagnostic, or null before any report. */
    fun diagnostic(nowMs: Long): String? {
        // failing() also updates the failures count, so it runs before the count is read below.
        failing(nowMs)?.let { return "e2ee failed (${it.word})" }
        if (!anyReport) return null
        // Until a track reports OK in the current room, this shows waiting even if failures were
        // counted earlier.
        if (!okSeen) return "e2ee waiting"
        return when (failures) {
            0 -> "e2ee ok"
            1 -> "e2ee ok (1 failure)"
            else -> "e2ee ok ($failures failures)"
        }
    }

    enum class Message { AUDIO, AUDIO_AND_VIDEO }

    companion object {
        /** How long a track must stay unhealthy before it counts as a failure. */
        const val DEBOUNCE_MS = 3_000L

        /** Message kind for a call with or without video. */
        fun message(video: Boolean): Message =
            if (video) Message.AUDIO_AND_VIDEO else Message.AUDIO

        /**
         * Map a state name ("decryptionFailed", "missing_key", "ok"...)
         * onto the watch's states, ignoring case and underscores.
         *
         * Unknown names map to NEW, which never raises or clears a failure.
         */
        fun state(name: String): State =
            when (name.lowercase().replace("_", "")) {
                "ok" -> State.OK
                "keyratcheted" -> State.KEY_RATCHETED
                "missingkey" -> State.MISSING_KEY
                "encryptionfailed" -> State.ENCRYPTION_FAILED
                "decryptionfailed" -> State.DECRYPTION_FAILED
                "internalerror" -> State.INTERNAL_ERROR
                else -> State.NEW
            }

        /**
         * Only the three failure states reach this, so the else branch covers only INTERNAL_ERROR.
         */
        private fun reasonOf(state: State): Reason = when (state) {
            State.MISSING_KEY -> Reason.MISSING_KEY
            State.DECRYPTION_FAILED -> Reason.DECRYPTION_FAILED
            else -> Reason.INTERNAL_ERROR
        }
    }
}
