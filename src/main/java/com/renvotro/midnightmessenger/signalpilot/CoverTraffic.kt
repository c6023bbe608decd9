package com.renvotro.midnightmessenger.signalpilot

import java.security.SecureRandom
import java.util.Random
import kotlin.math.ln

/**
 * Decoy messages so a watcher can't tell a real conversation from an idle pair of phones.
 *
 * Cover messages are padded into the same envelope sizes as real messages ([MessagePadding]),
 * so size does not separate cover from conversation. A decoy is only emitted while [mayRun]
 * allows it, and at most [DAILY_CAP] times a day.
 */
object CoverTraffic {

    /**
     * Default source for every sampler; tests can pass a seeded Random in its place.
     */
    private val random = SecureRandom()

    /** Mean inter-message gap in foreground: 20 minutes. */
    const val MEAN_GAP_MS = 20L * 60_000L

    /** Hard daily cap on cover sends. */
    const val DAILY_CAP = 48

    /** Bounds on a single inter-message gap: 2 minutes to 90 minutes. */
    const val MIN_GAP_MS = 2L * 60_000L
    const val MAX_GAP_MS = 90L * 60_000L

    /**
     * Should the sender loop emit a cover message right now?
     *
     * Every condition is mandatory:
     *  - [Conditions.enabled]: the kill switch.
     *  - [Conditions.relaySupportsIt]: the relay accepts cover traffic.
     *  - [Conditions.foreground]: no foreground → silence.
     *  - [Conditions.powerSave] is off.
     *  - [Conditions.unmetered], or the explicit opt-in [Conditions.allowMobileData].
     *  - [Conditions.sentToday] under [DAILY_CAP].
     */
    fun mayRun(c: Conditions): Boolean =
        c.enabled &&
            c.relaySupportsIt &&
            c.foreground &&
            !c.powerSave &&
            (c.unmetered || c.allowMobileData) &&
            c.sentToday < DAILY_CAP

    /**
     * Next inter-message gap: exponentially distributed with mean [MEAN_GAP_MS], so the stream
     * isn't a fixed-interval metronome. Clamped to [MIN_GAP_MS]..[MAX_GAP_MS].
     */
    fun nextGapMs(source: Random = random): Long {
        // Keep the uniform sample away from 0 so the logarithm stays finite.
        val u = source.nextDouble().coerceIn(1e-9, 1.0)
        // u = 0.5 gives −ln 0.5 ≈ 0.693, about 13.9 minutes. Draws above e^−0.1 ≈ 0.905 (about
        // 9.5%) clamp to 2 minutes, and those below e^−4.5 ≈ 0.011 clamp to 90.
        return (-ln(u) * MEAN_GAP_MS).toLong().coerceIn(MIN_GAP_MS, MAX_GAP_MS)
    }

    /**
     * Sample a padding bucket: 70% the smallest, 25% the middle one, 5% the largest.
     */
    fun bucket(source: Random = random): Int {
        // nextInt(100) yields 0..99: 70 values pick index 0, 25 pick index 1 and 5 pick index 2,
        // so BUCKETS needs at least three entries.
        val u = source.nextInt(100)
        return when {
            u < 70 -> MessagePadding.BUCKETS[0]
            u < 95 -> MessagePadding.BUCKETS[1]
            else -> MessagePadding.BUCKETS[2]
        }
    }

    /**
     * Build a decoy plaintext for padding [bucket]; the padded result must be exactly
     * [bucket] bytes long.
     *
     * No user content — it's a small JSON object with `kind:"cover"`, built by hand. When a
     * smaller bucket exists, the object gets an inert `fill` string sized from that bucket.
     */
    fun plaintext(bucket: Int, sentAt: Long): ByteArray {
        // Throws IllegalArgumentException for any size that is not a padding bucket.
        require(bucket in MessagePadding.BUCKETS)
        val base = """{"v":1,"sentAt":$sentAt,"kind":"cover"}"""
        // Null when bucket is the smallest, which then gets no filler.
        val lower = MessagePadding.BUCKETS.filter { it < bucket }.maxOrNull()
        val json = if (lower != null) {
            // 10 is the length the `,"fill":""}` tail adds after dropping the closing brace.
            val fill = (lower - 8 - (base.length + 10)).coerceAtLeast(0)
            // The filler is constant ASCII ('x' repeated), so it needs no JSON escaping.
            // Build via drop+tail so the root stays a closed object.
            base.dropLast(1) + ",\"fill\":\"" + "x".repeat(fill) + "\"}"
        } else {
            base
        }
        return MessagePadding.pad(json.toByteArray(Charsets.UTF_8)).also {
            // Throws IllegalStateException if padding did not land exactly on the requested
            // bucket.
            check(it.size == bucket)
        }
    }

    /** Conditions the sender loop evaluates each tick. */
    class Conditions(
        val enabled: Boolean,
        val foreground: Boolean,
        val unmetered: Boolean,
        val allowMobileData: Boolean,
        val powerSave: Boolean,
        val sentToday: Int,
        /** Whether the relay supports cover traffic. Defaults to `true`. */
        val relaySupportsIt: Boolean = true,
    )

    /** Bytes counted per cover send for the volume estimate. */
    const val BYTES_PER_MESSAGE: Long = 3_000L

    /** Monthly volume in megabytes at [hoursOpenPerDay] of foreground: three sends per hour,
     *  capped at [DAILY_CAP] a day, over 30 days. */
    fun monthlyMegabytes(hoursOpenPerDay: Double): Double {
        // Three sends an hour matches the 20-minute mean gap. Eight hours gives 24 × 30 × 3,000
        // bytes = 2.16 MB; from 16 hours up the 48-send cap holds it at 4.32 MB.
        val sends = minOf(DAILY_CAP.toDouble(), hoursOpenPerDay * 3.0)
        return sends * 30 * BYTES_PER_MESSAGE / 1_000_000.0
    }

    /** The worst case — foreground for 24 h a day. */
    fun maxMonthlyMegabytes(): Double = monthlyMegabytes(24.0)
}
