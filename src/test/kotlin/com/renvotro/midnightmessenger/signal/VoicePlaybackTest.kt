/*
 * Checks VoicePlayback's helpers: the speed cycle, the stored speed and its chip label, and
 * clamped seeking in milliseconds.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Voice notes: the speed chip cycles 1× → 1.5× → 2× → 1× and is kept; seeking stays on the track. */
@RunWith(AppRunner::class)
class VoicePlaybackTest {
    @Test
    fun speedCyclesAndIsKeptSeekStaysOnTrack() {
        assertEquals(1f, VoicePlayback.storedSpeed(ctx))
        var speed = VoicePlayback.next(VoicePlayback.storedSpeed(ctx))
        VoicePlayback.saveSpeed(ctx, speed)
        assertEquals("1.5×", VoicePlayback.chip(VoicePlayback.storedSpeed(ctx)))
        // 1.5 → 2 → 1, closing the cycle.
        speed = VoicePlayback.next(VoicePlayback.next(speed))
        assertEquals(1f, speed)
        VoicePlayback.saveSpeed(ctx, 1.7f)
        // 1.7 is not in the cycle, so reading it back gives the default 1f.
        assertEquals(1f, VoicePlayback.storedSpeed(ctx))
        assertEquals(15_000L, VoicePlayback.seekMs(0.25f, 60_000))
        // 0.25 × 60,000 = 15,000; a fraction past 1 clamps to the track's end.
        assertEquals(60_000L, VoicePlayback.seekMs(1.4f, 60_000))
        // Stepping back from 2,000 ms stops at 0.
        assertEquals(0L, VoicePlayback.step(2_000, 60_000, forward = false))
    }
}
