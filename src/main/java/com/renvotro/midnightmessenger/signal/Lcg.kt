package com.renvotro.midnightmessenger.signal

/** Minimal deterministic PRNG (linear congruential), values in [0, 1). */
internal class Lcg(seed: Long) {
    private var state = if (seed == 0L) 1L else seed
    fun next(): Float {
        // Masking keeps state in [0, 2^32), so next() stays below 1.
        state = (state * 1664525L + 1013904223L) and 0xFFFFFFFFL
        return (state / 4_294_967_296.0).toFloat()
    }
}
