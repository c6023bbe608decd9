package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.flow.Flow
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Watches the reaction stream and drifts each reaction up the screen, removing it when done.
 */
@Composable
fun CallReactionOverlay(events: Flow<CallReactionEvent>, theirName: String, modifier: Modifier = Modifier) {
    val reducedMotion = rememberReducedMotion()
    val context = LocalContext.current
    val floating = remember { mutableStateListOf<Floating>() }
    // The newest reaction the other person sent, phrased for a viewer who can't see the
    // screen. Held in state so the semantics node below announces a change. Mine
    // stays silent: a user who tapped the button has already been told it worked.
    var announcement by remember { mutableStateOf("") }
    // Only ever increases, so keys stay unique after earlier reactions are removed.
    var nextId by remember { mutableStateOf(0L) }
    LaunchedEffect(events) {
        events.collect { event ->
            floating.add(
                Floating(
                    id = nextId++,
                    emoji = event.emoji,
                    reaction = CallReactions.find(event.reactionId),
                    lane = 0.12f + Random.nextFloat() * 0.76f, // horizontal fraction, kept off the edges
                    mine = event.fromMe,
                ),
            )
            if (!event.fromMe) {
                // A blank name falls back to the wording without a name.
                announcement = if (theirName.isNotBlank()) {
                    context.getString(R.string.call_reaction_said_them, theirName, event.accessibilityName)
                } else {
                    context.getString(R.string.call_reaction_said, event.accessibilityName)
                }
            }
        }
    }
    BoxWithConstraints(modifier.fillMaxSize()) {
        // maxWidth.value is a count of dp, so the (widthPx * lane).dp offsets below stay in dp.
        val widthPx = maxWidth.value
        val heightPx = maxHeight.value
        floating.forEach { reaction ->
            key(reaction.id) {
                // 0..1 over the reaction's life; everything below derives from this one value.
                val t = remember { Animatable(0f) }
                // Runs once per key, so the animation is never restarted by recomposition. If the
                // overlay leaves composition first, animateTo is cancelled and the remove never
                // runs.
                LaunchedEffect(Unit) {
                    t.animateTo(1f)
                    floating.remove(reaction)
                }
                val progress = t.value
                // Fade in over the first ~12%, hold, fade out over the last 30%.
                val alpha = when {
                    // Progress 0.06 gives 0.5.
                    progress < 0.12f -> progress / 0.12f
                    // Progress 0.85 gives (1 - 0.85) / 0.3 = 0.5.
                    progress > 0.7f -> (1f - progress) / 0.3f
                    else -> 1f
                }.coerceIn(0f, 1f)
                // Drift up with a sine sway. Skip the sway when motion is reduced.
                val rise = if (reducedMotion) 0f else progress
                // Adding the id to the phase puts overlapping reactions out of step. The sway
                // spans ±14dp.
                val sway = if (reducedMotion) 0f else sin(progress * 9f + reaction.id) * 14f
                // The vertical fraction runs from 0.78 down to 0.78 - 0.62 = 0.16. Reduced motion
                // pins it at 0.45.
                val rimOffset = Modifier.offset(
                    x = (widthPx * reaction.lane).dp + sway.dp - 22.dp,
                    y = (heightPx * (if (reducedMotion) 0.45f else 0.78f - rise * 0.62f)).dp,
                )
                // Under a reduced-motion preference the glyph stays fully opaque and unscaled.
                val rimMod = rimOffset.graphicsLayer {
                    this.alpha = if (reducedMotion) 1f else alpha
                    // gentle pop-in scale for motion-based reactions
                    val s = if (reducedMotion) 1f else 0.7f + 0.5f * min(1f, progress * 3f)
                    scaleX = s; scaleY = s
                }
                if (reaction.reaction != null) {
                    ReactionImage(reaction.reaction, 96.dp, rimMod.offset(x = -26.dp))
                } else {
                    Text(
                        text = reaction.emoji,
                        fontSize = if (reaction.mine) AppType.headlineLarge else AppType.displayMedium,
                        modifier = rimMod,
                    )
                }
            }
        }

        // Announce incoming reactions for viewers who can't see the screen.
        // Assertive would cut off speech the person is listening to.
        Box(
            Modifier
                .size(1.dp)
                .semantics {
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = announcement
                },
        )
    }
}

/**
 * Not a data class, so equality is by identity and floating.remove(reaction) drops exactly this
 * instance, even if another has the same emoji and lane.
 */
private class Floating(
    val id: Long,
    val emoji: String,
    val reaction: String?,
    val lane: Float,
    val mine: Boolean,
)
