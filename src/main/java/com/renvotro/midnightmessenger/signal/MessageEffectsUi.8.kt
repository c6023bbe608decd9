package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import com.renvotro.midnightmessenger.signalpilot.MessageEffect
import java.util.Random

private fun heartPath(): Path {
    val s = 1f // unit box −0.5..0.5
    return Path().apply {
        moveTo(0f, 0.35f * s)
        cubicTo(-0.55f * s, -0.05f * s, -0.5f * s, -0.55f * s, 0f, -0.25f * s)
        cubicTo(0.5f * s, -0.55f * s, 0.55f * s, -0.05f * s, 0f, 0.35f * s)
        close()
    }
}

private fun shieldPath(): Path = Path().apply {
    moveTo(0f, -0.50f)
    lineTo(0.42f, -0.34f)
    cubicTo(0.42f, 0.05f, 0.30f, 0.32f, 0f, 0.50f)
    cubicTo(-0.30f, 0.32f, -0.42f, 0.05f, -0.42f, -0.34f)
    close()
}

@Composable
fun EffectCanvas(effect: MessageEffect, modifier: Modifier, playId: Long) {
    // Deterministic per-effect random values: each effect looks the same on every replay.
    val offsets = remember(effect) {
        // The seed depends only on ordinal, so reordering the enum changes each effect's pattern.
        val rnd = Random(effect.ordinal * 7919L + 17)
        FloatArray(560) { rnd.nextFloat() }
    }
    val heart = remember { heartPath() }
    val shield = remember { shieldPath() }
    // Animate off the frame clock; shrink the budget after repeated slow frames.
    var t by remember(playId) { mutableFloatStateOf(0f) }
    var quality by remember(playId) { mutableIntStateOf(140) }
    LaunchedEffect(playId, effect) {
        val start = withFrameNanos { it }
        var prev = start
        var slowFrames = 0
        // Once t reaches 2.8 seconds the loop ends and t stays at its last value.
        while (t < 2.8f) {
            withFrameNanos { now ->
                if (now - prev > 25_000_000L) slowFrames++
                if (slowFrames >= 5) {
                    // Each shrink keeps two thirds with a floor of 24, so 140 steps to 93, 62, 41,
                    // 27, then 24.
                    quality = maxOf(24, quality * 2 / 3); slowFrames = 0
                }
                prev = now
                t = (now - start) / 1_000_000_000f
            }
        }
    }
    Canvas(modifier) {
        drawEffect(effect, t, offsets, quality, heart, shield)
    }
}
