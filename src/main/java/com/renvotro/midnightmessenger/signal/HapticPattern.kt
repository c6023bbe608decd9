package com.renvotro.midnightmessenger.signal

/** A vibration waveform as data: step timings and their amplitudes. */
class HapticPattern(val timings: LongArray, val amplitudes: IntArray) {
    companion object {
        fun of(pattern: VibrationPatterns.Pattern): HapticPattern {
            // The pair is unpacked as timings first, then amplitudes.
            val (t, a) = VibrationPatterns.waveform(pattern)
            return HapticPattern(t, a)
        }
    }
}
