package com.renvotro.midnightmessenger.signal

import android.media.MediaDataSource
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job: short videos autoplay muted inline, played from memory; a tap turns the sound on or opens the viewer. */
@RunWith(AppRunner::class)
class InlineVideoRulesTest {
    @Test
    fun shortClipAutoplaysFromMemoryUnlessSavingOrViewOnce() {
        assertTrue(InlineVideoRules.autoplays("video/mp4", 60_000, 1_000, false, false, false, false))
        assertFalse(InlineVideoRules.autoplays("video/mp4", 60_001, 1_000, false, false, false, false))
        assertFalse(InlineVideoRules.autoplays("video/mp4", null, 1_000, false, false, false, false))
        assertFalse(InlineVideoRules.autoplays("video/mp4", 5_000, 1_000, true, false, false, false))
        assertFalse(InlineVideoRules.autoplays("video/mp4", 5_000, 1_000, false, false, false, true))
        assertEquals(InlineVideoRules.Tap.SOUND_ON, InlineVideoRules.tap(playingInline = true, muted = true))
        assertEquals(InlineVideoRules.Tap.OPEN_FULL_SCREEN, InlineVideoRules.tap(playingInline = true, muted = false))
        // The player reads the clip straight from memory, the tail short and then the end.
        val source: MediaDataSource = ByteArrayMediaDataSource(ByteArray(10) { it.toByte() })
        val buffer = ByteArray(4)
        assertEquals(10L, source.size)
        assertEquals(2, source.readAt(8, buffer, 0, 4))
        assertArrayEquals(byteArrayOf(8, 9, 0, 0), buffer)
        assertEquals(-1, source.readAt(10, buffer, 0, 4))
    }
}
