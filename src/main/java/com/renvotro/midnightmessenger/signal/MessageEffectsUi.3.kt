package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.EffectPlay
import com.renvotro.midnightmessenger.signalpilot.EffectPlayPolicy
import com.renvotro.midnightmessenger.signalpilot.MessageEffect
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlin.math.min
import kotlin.math.sin

// Compose glue for the message-effects layer: decides whether an effect
// plays animated or plain and drives the bubble motions.

// ─── Bubble host + Reduce Motion fallback ────────────────────────────

/** Progress of this entry's bubble motion: 0..1 while its effect plays
 *  animated, -1 otherwise. */
@Composable
fun rememberBubbleEffect(conversationId: String, entry: ChatEntry): State<Float> {
    val progress = remember { Animatable(-1f) }
    val play = EffectStage.active
    // Only the entry whose key matches the active play animates, and only for effects that act on
    // the bubble.
    val animate = entry.effect?.actsOnBubble == true &&
        play != null && play.animated && play.key == effectKey(conversationId, entry)
    // Keyed on play?.id as well as animate, so replaying the same entry restarts the motion even
    // though animate stays true.
    LaunchedEffect(animate, play?.id) {
        if (animate) {
            // Starts from 0 so a replay runs the full 1400 ms instead of resuming where the last
            // run stopped.
            progress.snapTo(0f)
            progress.animateTo(
                1f,
                tween(durationMillis = 1400, easing = LinearEasing),
            )
        }
        // Also reached when animate is false, so a bubble whose play ended or moved elsewhere
        // drops back to -1.
        progress.snapTo(-1f) // settle: plain content with its permanent lozenge
    }
    return progress.asState()
}

/** Spotlight/Gentle bubble motions — only scale/alpha; anything else
 *  (or no play) leaves the layer unchanged. */
fun GraphicsLayerScope.applyBubbleEffect(effect: MessageEffect?, p: Float) {
    if (p < 0f || effect == null) return
    when (effect) {
        MessageEffect.SPOTLIGHT -> {
            // t reaches 1 at p ≈ 0.67. The bump peaks at 1.3 when p ≈ 0.33, then holds at 1.0 for
            // the rest of the run.
            val t = min(1f, p * 1.5f)
            val bump = sin(t * 3.1415927f) * 0.3f + 1f
            // Multiplies rather than assigns, so any scale already set on the layer is kept.
            scaleX *= bump
            scaleY *= bump
        }
        // Fades in, fully opaque from p ≈ 0.83 (1 / 1.2).
        MessageEffect.GENTLE -> alpha *= min(1f, p * 1.2f)
        else -> {}
    }
}

@Composable
fun EffectReplayRow(conversationId: String, entry: ChatEntry, color: Color) {
    val effect = entry.effect ?: return
    val context = LocalContext.current
    val reducedMotion = rememberReducedMotion()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("✨ ${effectLabel(effect)}", color = color, fontSize = AppType.labelMedium)
        Text(
            "  ↻ " + stringResource(R.string.compose_replay),
            color = color,
            fontSize = AppType.labelMedium,
            modifier = Modifier
                .clickable(
                    onClickLabel = stringResource(R.string.compose_effect_replay_label, effectLabel(effect)),
                ) {
                    // Reduce Motion / battery saver replay the effect without animation.
                    val play = EffectPlayPolicy.decide(
                        effect,
                        eligible = true,
                        manual = true,
                        appVisible = true,
                        effectsLocked = false,
                        reducedMotion = reducedMotion,
                        batterySaver = MessageEffectSettings.batterySaver(context),
                    )
                    // Any policy result other than ANIMATE still plays, but without animation.
                    EffectStage.play(
                        effect,
                        effectKey(conversationId, entry),
                        animated = (play == EffectPlay.ANIMATE),
                    )
                }
                .padding(vertical = 2.dp),
        )
    }
}
