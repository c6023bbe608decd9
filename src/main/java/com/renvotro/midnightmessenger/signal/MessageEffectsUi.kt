/*
 * Compose UI for per-message visual effects: it decides when an effect plays, draws it over the
 * chat and lets the user pick, replay or accept a suggested effect. ChatEffectsLayer,
 * EffectReplayRow and the broadcast receiver all hand an effect, an optional message key and an
 * animated flag to EffectStage.play. EffectOverlay then reads EffectStage.active, ends it after a
 * fixed time, and shows either EffectCanvas or StaticEffectBadge. rememberBubbleEffect lets the
 * bubble whose key matches the active play scale or fade in step with it. EffectCanvas and the
 * picker's MotionflowRenderer keep a frame clock and pass time, seeds and a particle count to
 * drawEffect. Played flags and the suggestion and battery-saver settings are read from and written
 * to MessageEffectSettings.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.EffectPlayPolicy
import com.renvotro.midnightmessenger.signalpilot.MessageEffect
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.MidnightPalette
import kotlinx.coroutines.delay
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import com.renvotro.midnightmessenger.signalpilot.EffectPlay
import kotlin.math.min
import kotlin.math.sin
import androidx.compose.material3.IconButton
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.core.content.ContextCompat
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import com.renvotro.midnightmessenger.signalpilot.MessageEffectSuggestions
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.Path
import java.util.Random
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.rememberUpdatedState

/** Opt-in toggle for effect suggestions. */
@Composable
fun EffectSuggestionsToggle() {
    val context = LocalContext.current
    // The setting is read once, when the toggle first enters composition. After that this local
    // state follows the switch, and each change is written back through setSuggestions.
    var on by remember { mutableStateOf(MessageEffectSettings.suggestionsOn(context)) }
    com.renvotro.midnightmessenger.ui.PreferenceToggle(
        stringResource(R.string.compose_effect_suggest_title),
        stringResource(R.string.compose_effect_suggest_body),
        on,
        { checked ->
            on = checked
            MessageEffectSettings.setSuggestions(context, checked)
        },
    )
}

/**
 * Maps each effect to its localized name. The when has no else branch, so a new MessageEffect
 * constant will not compile until it gets a string here and in the nullable overload below.
 */
@Composable
fun effectLabel(effect: MessageEffect): String = stringResource(
    when (effect) {
        MessageEffect.CONFETTI -> R.string.compose_effect_confetti
        MessageEffect.FIREWORKS -> R.string.compose_effect_fireworks
        MessageEffect.HEARTS -> R.string.compose_effect_hearts
        MessageEffect.BALLOONS -> R.string.compose_effect_balloons
        MessageEffect.SHIELD_GLOW -> R.string.compose_effect_shield_glow
        MessageEffect.SPOTLIGHT -> R.string.compose_effect_spotlight
        MessageEffect.GENTLE -> R.string.compose_effect_gentle
    },
)

// ─── Conversation playback ──────────────────────────────────────────────────

/** Stable identity for a message: conversation + sent time + direction + sender. */
fun effectKey(conversationId: String, entry: ChatEntry): String =
    EffectPlayPolicy.key(conversationId, entry.at, entry.outgoing, entry.fromAccountId)

/**
 * Plays the latest unplayed message effect of a conversation once, then marks
 * the whole backlog played. Whether it animates, shows a static badge or waits
 * is left to EffectPlayPolicy (resume, mute / quiet hours, reduced motion,
 * battery saver).
 */
@Composable
fun ChatEffectsLayer(conversationId: String, entries: List<ChatEntry>) {
    val context = LocalContext.current
    val reducedMotion = rememberReducedMotion()
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle
    // Bumps on every resume so the effects are checked again when the chat
    // comes back to the foreground.
    val resumeTick = remember(conversationId) { mutableIntStateOf(0) }
    // A plain array instead of Compose state, so writing the last handled tick does not trigger
    // recomposition. Its start value of -1 never equals a real tick, so the first run after a
    // conversation opens counts as coming from a resume.
    val lastResumeTick = remember(conversationId) { intArrayOf(-1) }
    // The effect is keyed on the state object, not on its value, so the observer is only re-added
    // when the lifecycle or the conversation changes. Lifecycle brings a newly added observer up
    // to the current state, so a screen that is already resumed bumps the tick at once.
    androidx.compose.runtime.DisposableEffect(lifecycle, resumeTick) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) resumeTick.intValue += 1
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Re-runs when the conversation changes, when the entry list changes (for example, a new
    // message arrives) or when a resume bumps the tick. A run caused only by new entries sees the
    // same tick, so fromResume is false for it.
    androidx.compose.runtime.LaunchedEffect(conversationId, entries, resumeTick.intValue) {
        // Deferred until foreground: bail out before claiming visit state so a
        // later ON_RESUME on this tick is not mistaken for a fresh resume.
        if (!lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) return@LaunchedEffect
        // Example: the tick is 2 and lastResumeTick holds 1, so this run came from a resume. A
        // later run caused by new entries, with the tick still 2, gives false.
        val fromResume = lastResumeTick[0] != resumeTick.intValue
        lastResumeTick[0] = resumeTick.intValue
        // Only real messages that carry an effect take part. Entries that are not messages never
        // play, even if they have an effect set.
        val withEffects = entries.filter { it.effect != null && it.isMessage }
        val unplayed = withEffects.filter {
            !MessageEffectSettings.wasPlayed(context, effectKey(conversationId, it))
        }
        // Only the last unplayed entry in list order is a candidate. With no unplayed effects the
        // run stops here and claims nothing.
        val latest = unplayed.lastOrNull() ?: return@LaunchedEffect
        // Mute and quiet hours only hold back effects on incoming messages; outgoing ones ignore
        // them. If the quiet-hours check throws, runCatching treats it as not quiet, so the
        // failure does not block playback.
        val mutedOrQuietHours = !latest.outgoing &&
            (SignalMessaging.isMuted(context, conversationId) ||
                runCatching { com.renvotro.midnightmessenger.notifications.AndroidQuietHours.isActive(context) }
                    .getOrDefault(false))
        val key = effectKey(conversationId, latest)
        // The outcome comes only from EffectPlayPolicy. The two false flags and fromResume are
        // passed by position, so their order has to match the order of decide's parameters.
        val play = EffectPlayPolicy.decide(
            latest.effect,
            false,
            false,
            fromResume,
            mutedOrQuietHours,
            reducedMotion,
            MessageEffectSettings.batterySaver(context),
        )
        // latest.effect is non-null at this point because withEffects kept only entries that have
        // an effect. The key goes along so rememberBubbleEffect can find the matching bubble.
        when (play) {
            com.renvotro.midnightmessenger.signalpilot.EffectPlay.ANIMATE ->
                EffectStage.play(latest.effect!!, key, true)
            com.renvotro.midnightmessenger.signalpilot.EffectPlay.STATIC_BADGE ->
                EffectStage.play(latest.effect!!, key, false)
            // Deferred paths stay unclaimed: the next open re-runs and plays.
            com.renvotro.midnightmessenger.signalpilot.EffectPlay.DEFER,
            com.renvotro.midnightmessenger.signalpilot.EffectPlay.NONE -> return@LaunchedEffect
        }
        // Played or badged: mark the whole backlog played so older effects
        // never animate later.
        unplayed.forEach { MessageEffectSettings.markPlayed(context, effectKey(conversationId, it)) }
    }
    // An effect asked for by broadcast plays over the open chat.
    androidx.compose.runtime.DisposableEffect(context) {
        // A broadcast play passes a null key, so no bubble matches it and only the overlay shows.
        // The broadcast's own flag chooses animated or badge, and nothing is marked played.
        val fx = MessageEffectFxReceiver(context) { EffectStage.play(it.effect, null, it.animated) }
        fx.register()
        onDispose { fx.unregister() }
    }
    // Draws whatever EffectStage holds at the moment, whether this layer, a replay or a broadcast
    // started it.
    EffectOverlay()
}

/**
 * The particle budget that MotionflowRenderer hands to drawEffect. 140 particles at four seeds
 * each is the 560 seed floats drawn for every effect.
 */
private const val MAX_PARTICLES = 140
private const val MIN_PARTICLES = 24
/**
 * Confetti and firework particles take colors by index modulo the list size, so particle i and
 * particle i+7 share a color.
 */
private val CONFETTI_COLORS = listOf(
    Color(0xFF6FA8FF), Color(0xFFB9D4FF), Color(0xFFFFD166), Color(0xFFEF476F),
    Color(0xFF06D6A0), Color(0xFFA78BFA), Color(0xFFFFFFFF),
)
private val HEART_COLORS = listOf(
    Color(0xFF6FA8FF), Color(0xFF3B82F6), Color(0xFFB9D4FF), Color(0xFFF472B6),
)
private val BALLOON_COLORS = listOf(
    Color(0xFFEF476F), Color(0xFF6FA8FF), Color(0xFFFFD166), Color(0xFF06D6A0),
    Color(0xFFA78BFA),
)

@Composable
fun EffectOverlay(modifier: Modifier = Modifier) {
    // With nothing active the overlay takes no space and has no semantics.
    val active = EffectStage.active ?: return
    // Keyed on the play id: a newer play cancels this timer and starts a new one. The 2.8 s
    // animated length matches the point where drawEffectLayer's fade reaches zero and EffectCanvas
    // stops its clock.
    LaunchedEffect(active.id) {
        delay(if (active.animated) 2_800 else 1_600)
        // Passes the id it waited on, not whatever is active when the delay ends.
        EffectStage.finish(active.id)
    }
    val label = stringResource(R.string.compose_effect_desc, effectLabel(active.effect))
    Box(
        modifier = modifier
            .fillMaxSize()
            // The effect is announced politely to accessibility services.
            .semantics { liveRegion = LiveRegionMode.Polite; contentDescription = label },
        contentAlignment = Alignment.TopStart,
    ) {
        if (active.animated) {
            // The play id is EffectCanvas's playId, so each new play restarts its clock from zero.
            EffectCanvas(active.effect, Modifier.fillMaxSize(), active.id)
        } else {
            // Not animated: show a static badge instead.
            StaticEffectBadge(active.effect, Modifier.align(Alignment.Center))
        }
    }
}

@Composable
fun StaticEffectBadge(effect: MessageEffect, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(MidnightPalette.deep.copy(alpha = 0.88f))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Shows the effect's emoji and localized name in one line on a translucent deep-palette
        // lozenge.
        Text("✨ ${effect.emoji} ${effectLabel(effect)}", color = MidnightPalette.ice, fontSize = AppType.bodyLarge)
    }
}

// Compose glue for the message-effects layer: decides whether an effect
// plays animated or plain and drives the bubble motions.

// ─── Bubble host + Reduce Motion fallback ────────────────────────────

/** Progress of this entry's bubble motion: 0..1 while its effect plays
 *  animated, -1 otherwise. */
@Composable
fun rememberBubbleEffect(conversationId: String, entry: ChatEntry): State<Float> {
    // -1 is the resting value, which applyBubbleEffect treats as leaving the bubble unchanged.
    val progress = remember { Animatable(-1f) }
    val play = EffectStage.active
    // Animates only when all of these hold: the effect acts on bubbles, the active play is
    // animated, and the play's key equals this entry's key. Static badges and broadcast plays with
    // a null key never move a bubble.
    val animate = entry.effect?.actsOnBubble == true &&
        play != null && play.animated && play.key == effectKey(conversationId, entry)
    // A new play id restarts the motion even for the same bubble, so a replay runs it again from
    // zero.
    LaunchedEffect(animate, play?.id) {
        if (animate) {
            progress.snapTo(0f)
            // Runs linearly from 0 to 1 over 1.4 s. For example, 700 ms in, the progress is 0.5.
            progress.animateTo(
                1f,
                tween(durationMillis = 1400, easing = LinearEasing),
            )
        }
        // Runs after a finished animation and also when animate is false. A coroutine cancelled by
        // new keys never gets here, and the next launch snaps instead.
        progress.snapTo(-1f) // settle: plain content with its permanent lozenge
    }
    return progress.asState()
}

/** Spotlight/Gentle bubble motions — only scale/alpha; anything else
 *  (or no play) leaves the layer unchanged. */
fun GraphicsLayerScope.applyBubbleEffect(effect: MessageEffect?, p: Float) {
    // Negative progress is the resting sentinel from rememberBubbleEffect.
    if (p < 0f || effect == null) return
    when (effect) {
        MessageEffect.SPOTLIGHT -> {
            // Spotlight uses the first two thirds of the progress. At p = 1/3, t is 0.5 and bump
            // is 1.3. From p = 2/3 on, t is 1 and bump is back to about 1.
            val t = min(1f, p * 1.5f)
            val bump = sin(t * 3.1415927f) * 0.3f + 1f
            // Multiplies rather than sets the scale, so scaling the caller applied earlier in the
            // same layer block is kept.
            scaleX *= bump
            scaleY *= bump
        }
        // Gentle fades the bubble in. At p = 0.5 the alpha is multiplied by 0.6, and it reaches
        // full alpha from p ≈ 0.83.
        MessageEffect.GENTLE -> alpha *= min(1f, p * 1.2f)
        else -> {}
    }
}

@Composable
fun EffectReplayRow(conversationId: String, entry: ChatEntry, color: Color) {
    // A message without an effect shows no replay row.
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
                        alreadyPlayed = false,
                        replay = true,
                        atOpen = true,
                        mutedOrQuiet = false,
                        reduced = reducedMotion,
                        batterySaver = MessageEffectSettings.batterySaver(context),
                    )
                    // Any outcome other than ANIMATE, including DEFER and NONE, replays as a
                    // static badge. The entry's key lets the bubble move when animated. A replay
                    // does not touch the played flags.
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

// Button that opens the effect picker, with its label, accessibility description and picker dialog.
@Composable
fun EffectPickerButton(
    enabled: Boolean,
    armed: MessageEffect?,
    onArm: (MessageEffect?) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val label =
        if (armed != null) {
            // With an armed effect, the button's description names it as the one to change.
            stringResource(R.string.compose_effect_change, effectLabel(armed))
        } else {
            stringResource(R.string.compose_effect_send_with)
        }
    IconButton(
        onClick = { open = true },
        enabled = enabled,
        modifier = Modifier.semantics { contentDescription = label },
    ) {
        // Shows the armed effect's emoji, or a default glyph when nothing is armed.
        Text(armed?.emoji ?: "\u2728", fontSize = AppType.titleLarge)
    }
    if (open) {
        // Both close and pick shut the dialog. A pick of null clears the armed effect through
        // onArm.
        EffectPickerDialog(
            armed,
            { open = false },
            {
                onArm(it)
                open = false
            },
        )
    }
}

@Composable
fun EffectPickerDialog(
    armed: MessageEffect?,
    onClose: () -> Unit,
    onPick: (MessageEffect?) -> Unit
) {
    // Starts on the armed effect, or on confetti when nothing is armed. Choices stay local until
    // the confirm button hands them to onPick.
    var picked by remember { mutableStateOf(armed ?: MessageEffect.CONFETTI) }
    // The preview's clock lives here, so MotionflowRenderer's onTick updates it each frame, which
    // recomposes and redraws the canvas at the new time.
    var elapsed by remember { mutableStateOf(0L) }
    val reducedMotion = rememberReducedMotion()
    val context = LocalContext.current
    // Preview runs in its lighter form when motion is reduced or battery saver is on
    val saver = reducedMotion || MessageEffectSettings.batterySaver(context)
    val previewLabel = stringResource(R.string.compose_effect_preview_of, effectLabel(picked))
    com.renvotro.midnightmessenger.ui.AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { onPick(picked) }) {
                Text(stringResource(R.string.compose_effect_use, effectLabel(picked)))
            }
        },
        dismissButton = {
            Row {
                // Clear is offered only when an effect is already armed; choosing it arms null.
                if (armed != null) {
                    TextButton(onClick = { onPick(null) }) {
                        Text(stringResource(R.string.compose_effect_clear))
                    }
                }
                TextButton(onClick = onClose) { Text(stringResource(R.string.compose_cancel)) }
            }
        },
        title = { Text(stringResource(R.string.compose_effect_picker_title)) },
        text = {
            Column {
                // The preview is never paused here, and onLoop does nothing, so the clock simply
                // wraps back to zero.
                MotionflowRenderer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(96.dp),
                    effect = picked,
                    batterySaver = saver,
                    paused = false,
                    elapsedMillis = elapsed,
                    onTick = { elapsed = it },
                    onLoop = {}
                )
                Text(
                    text = previewLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = LocalAppGlassPalette.current.textMuted
                )
                Spacer(Modifier.height(composeSpaceXs))
                // Only confetti and hearts can be chosen here. An armed effect of another kind
                // stays picked until one of these buttons is pressed.
                Row(horizontalArrangement = Arrangement.SpaceBetween) {
                    Button(
                        modifier = Modifier.semantics {
                            contentDescription = "Confetti effect: colorful celebratory particles"
                        },
                        onClick = { picked = MessageEffect.CONFETTI },
                        colors = composeGlassButtonColors(picked == MessageEffect.CONFETTI)
                    ) { Text("Confetti") }
                    Button(
                        modifier = Modifier.semantics {
                            contentDescription = "Hearts effect: warm floating hearts"
                        },
                        onClick = { picked = MessageEffect.HEARTS },
                        colors = composeGlassButtonColors(picked == MessageEffect.HEARTS)
                    ) { Text("Hearts") }
                }
            }
        }
    )
}

// Its own JVM name: on the JVM both effectLabel overloads take the same MessageEffect.
@Composable
@JvmName("effectLabelOrNone")
fun effectLabel(effect: MessageEffect?): String = when (effect) {
    // Like the non-null overload, but a null effect gets the name for having no effect.
    MessageEffect.CONFETTI -> stringResource(R.string.compose_effect_confetti)
    MessageEffect.HEARTS -> stringResource(R.string.compose_effect_hearts)
    MessageEffect.FIREWORKS -> stringResource(R.string.compose_effect_fireworks)
    MessageEffect.BALLOONS -> stringResource(R.string.compose_effect_balloons)
    MessageEffect.SHIELD_GLOW -> stringResource(R.string.compose_effect_shield_glow)
    MessageEffect.SPOTLIGHT -> stringResource(R.string.compose_effect_spotlight)
    MessageEffect.GENTLE -> stringResource(R.string.compose_effect_gentle)
    null -> stringResource(R.string.compose_effect_none)
}

/**
 * Plays [effect] as a looping preview. [elapsedMillis] is the caller's clock: each frame it is
 * advanced through [onTick] unless [paused]; at the end of a run [onLoop] fires and the clock starts
 * again. With [batterySaver] the effect shows as its still badge instead.
 */
@Composable
private fun MotionflowRenderer(
    modifier: Modifier,
    effect: MessageEffect,
    batterySaver: Boolean,
    paused: Boolean,
    elapsedMillis: Long,
    onTick: (Long) -> Unit,
    onLoop: () -> Unit,
) {
    // Battery saver takes the early return before any frame loop starts, so nothing ticks and
    // onTick is never called.
    if (batterySaver) {
        Box(modifier, contentAlignment = Alignment.Center) { StaticEffectBadge(effect) }
        return
    }
    // rememberUpdatedState lets the running loop below call the newest callbacks without
    // restarting each time the caller passes new lambdas.
    val tick by rememberUpdatedState(onTick)
    val loop by rememberUpdatedState(onLoop)
    // The loop reads the starting time only when it launches, so a restart after an effect change
    // continues from the caller's current clock and does not begin at zero.
    val start by rememberUpdatedState(elapsedMillis)
    LaunchedEffect(effect, paused) {
        if (paused) return@LaunchedEffect
        // The first frame only sets the baseline; time starts counting from the next frame.
        var last = withFrameNanos { it }
        var elapsed = start
        while (true) {
            // Frame gaps are cut to whole milliseconds, so the fraction is lost each frame. A 16.7
            // ms frame adds 16 ms.
            withFrameNanos { now ->
                elapsed += (now - last) / 1_000_000L
                last = now
            }
            // When a run ends, the clock goes back to zero and onLoop fires before the tick
            // reports the wrapped value.
            if (elapsed >= MessageEffect.DURATION_MS) {
                elapsed = 0L
                loop()
            }
            tick(elapsed)
        }
    }
    // Uses the same seed formula as EffectCanvas, so the preview places particles exactly as a
    // real play does. An effect whose ordinal is 0 is seeded with 17.
    val seeds = remember(effect) {
        val rnd = Random(effect.ordinal * 7919L + 17)
        FloatArray(560) { rnd.nextFloat() }
    }
    val heart = remember { heartPath() }
    val shield = remember { shieldPath() }
    // Draws at the caller's elapsedMillis in seconds, not at the loop's local variable, so
    // whatever the caller stores is what is drawn.
    Canvas(modifier) { drawEffect(effect, elapsedMillis / 1000f, seeds, MAX_PARTICLES, heart, shield) }
}

/** The glass surfaces' palette: muted text follows the theme. */
private class AppGlassPalette(val textMuted: Color)

/**
 * Each read of current builds a new palette from the current MaterialTheme, so muted text follows
 * theme changes.
 */
private object LocalAppGlassPalette {
    val current: AppGlassPalette
        @Composable get() = AppGlassPalette(textMuted = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The smallest gap between stacked composer rows. */
private val composeSpaceXs = 4.dp

/** A chosen effect button is filled; the others are tonal. */
@Composable
private fun composeGlassButtonColors(selected: Boolean): ButtonColors =
    if (selected) ButtonDefaults.buttonColors() else ButtonDefaults.filledTonalButtonColors()

/** An effect asked for by broadcast, and whether it should animate. */
class EffectSpec(val effect: MessageEffect, val animated: Boolean)

/** The in-app broadcast that asks an open chat to play an effect. */
object MessageEffectsFx {
    // The receiver filters on this action, and spec checks it again for each intent.
    const val ACTION_EFFECT = "com.renvotro.midnightmessenger.PLAY_MESSAGE_EFFECT"
    private const val EXTRA_EFFECT = "effect"
    private const val EXTRA_ANIMATED = "animated"

    /** The effect the broadcast names; null when it names none this app knows. */
    fun spec(intent: Intent): EffectSpec? {
        // An intent with any other action yields null, not a spec.
        if (intent.action != ACTION_EFFECT) return null
        // An effect extra that is missing or unknown to MessageEffect.fromId yields null, so the
        // broadcast is ignored.
        val effect = MessageEffect.fromId(intent.getStringExtra(EXTRA_EFFECT)) ?: return null
        // Without an animated extra the effect animates.
        return EffectSpec(effect, intent.getBooleanExtra(EXTRA_ANIMATED, true))
    }
}

/** The Signal screens' palette, under its older name. */
private val SigColors = MidnightPalette

class MessageEffectFxReceiver(
    context: Context,
    private val onTrigger: (EffectSpec) -> Unit
) : BroadcastReceiver() {
    /**
     * Registers on the application context, so the registration does not hold the composing
     * activity. Registering and unregistering must use the same context, which is why both use
     * this field.
     */
    private val appContext = context.applicationContext
    fun register() {
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching this receiver. Only
        // this app's own sends to ACTION_EFFECT arrive.
        ContextCompat.registerReceiver(
            appContext,
            this,
            IntentFilter(MessageEffectsFx.ACTION_EFFECT),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    fun unregister() {
        // unregisterReceiver throws when the receiver is not registered. runCatching makes a
        // second unregister, or one without a register, a no-op.
        runCatching { appContext.unregisterReceiver(this) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents that spec rejects are dropped without calling onTrigger.
        val spec = MessageEffectsFx.spec(intent) ?: return
        onTrigger(spec)
    }
}

val sigColors = SigColors

@Composable
private fun effectPickerContent(
    previewDesc: String,
    reduce: Boolean,
    tick: MutableState<Long>,
    current: MutableState<MessageEffect>,
) {
    // The list scrolls, so all effects and the footer stay reachable in a short dialog.
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        // Live preview: a stand-in bubble with either a static badge (reduced motion)
        // or the animated effect canvas on top.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(170.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MidnightPalette.night)
                .semantics { contentDescription = previewDesc },
            contentAlignment = Alignment.Center,
        ) {
            // Starts settled at 1, which previewBubble maps to the resting -1.
            val settle = remember { Animatable(1f) }
            // Re-runs when tick is bumped or another effect is selected, so picking the same row
            // again still replays the preview.
            LaunchedEffect(tick.value, current.value) {
                // Reduced motion shows the settled bubble; otherwise the preview replays from the start.
                if (reduce) {
                    settle.snapTo(1f)
                } else {
                    settle.snapTo(0f)
                    // Runs from 0 to 1 with the default spring. The bubble moves while the value
                    // is below 1, and once settled it is plain again.
                    settle.animateTo(1f)
                }
            }
            Text(
                text = stringResource(R.string.compose_your_message),
                modifier = Modifier
                    .then(previewBubble(Modifier, current.value, settle.value))
                    .clip(RoundedCornerShape(14.dp))
                    .background(MidnightPalette.indigo)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.White,
            )
            // Reduced motion shows the badge at the bottom of the preview. Otherwise EffectCanvas
            // fills the box, and tick acts as its play id.
            if (reduce) {
                StaticEffectBadge(current.value, Modifier.align(Alignment.BottomCenter).padding(8.dp))
            } else {
                EffectCanvas(current.value, Modifier.fillMaxSize(), tick.value)
            }
        }
        // Lists every MessageEffect in declaration order, each row marking the current one with
        // the primary container color.
        MessageEffect.entries.forEach { effect ->
            val selected = effect == current.value
            val onClickLabel = stringResource(R.string.compose_effect_preview, effectLabel(effect))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                    )
                    .clickable(onClickLabel = onClickLabel) {
                        current.value = effect
                        // Bumping tick restarts both the settle animation and EffectCanvas,
                        // because tick is their key and their play id.
                        tick.value += 1 // replay the preview for the newly picked effect
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Text(effect.emoji, fontSize = AppType.titleMedium)
                Text("  " + effectLabel(effect), fontSize = AppType.bodyMedium)
            }
        }
        Text(
            stringResource(R.string.compose_effect_plays_once),
            fontSize = AppType.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Any settle of 1 or more becomes -1, so a finished or reduced preview leaves the bubble's layer
 * unchanged.
 */
private fun previewBubble(base: Modifier, effect: MessageEffect, settle: Float): Modifier =
    base.graphicsLayer { applyBubbleEffect(effect, if (settle >= 1f) -1f else settle) }

// Shows the armed effect as a chip, or otherwise a suggested effect for the draft
// together with a button that dismisses the suggestion.
@Composable
fun EffectComposerChips(
    draft: String,
    armed: MessageEffect?,
    onArm: (MessageEffect?) -> Unit,
) {
    val context = LocalContext.current
    // Read once while the chips stay in composition. A change made in the settings toggle shows
    // here only after the chips are composed anew.
    val suggestionsOn = remember { MessageEffectSettings.suggestionsOn(context) }
    // The last suggestion the user dismissed; it is not offered again.
    var declined by remember { mutableStateOf<MessageEffect?>(null) }
    // Suggestions are recomputed only when the draft text changes. With suggestions off, nothing
    // is suggested.
    val suggested = remember(draft) {
        if (suggestionsOn) MessageEffectSuggestions.suggest(draft) else null
    }
    val armedDesc = armed?.let {
        stringResource(
            R.string.compose_effect_sending_with_desc,
            effectLabel(it),
        )
    } ?: ""
    val suggestedDesc = suggested?.let {
        stringResource(
            R.string.compose_effect_suggested_desc,
            effectLabel(it),
        )
    } ?: ""
    Box(modifier = Modifier.padding(horizontal = 12.dp)) {
        // An armed effect always wins over a suggestion. With no armed effect and no suggestion
        // that is still offered, nothing is shown.
        when {
            // Tapping the chip of the armed effect disarms it.
            armed != null -> AssistChip(
                onClick = { onArm(null) },
                label = {
                    Text(
                        "${armed.emoji} " + stringResource(
                            R.string.compose_effect_sending_with,
                            effectLabel(armed),
                        )
                    )
                },
                modifier = Modifier.semantics { contentDescription = armedDesc },
            )
            // A suggestion equal to the one declined last is hidden. If the draft leads to a
            // different effect, that one is shown.
            suggested != null && suggested != declined -> Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AssistChip(
                    onClick = { onArm(suggested) },
                    label = {
                        Text(
                            "${suggested.emoji} " + stringResource(
                                R.string.compose_effect_add,
                                effectLabel(suggested),
                            )
                        )
                    },
                    modifier = Modifier.semantics { contentDescription = suggestedDesc },
                )
                // Declining only hides the suggestion; nothing is armed and nothing is saved.
                TextButton(onClick = { declined = suggested }) {
                    Icon(Icons.Filled.Close,
                        contentDescription = stringResource(R.string.cd_chip_remove))
                }
            }
        }
    }
}

private fun heartPath(): Path {
    // Coordinates fit a unit box centered on the origin, so the caller scales by the wanted size
    // in pixels. Compose's y grows downward, so 0.35 is the bottom point.
    val s = 1f // unit box −0.5..0.5
    return Path().apply {
        moveTo(0f, 0.35f * s)
        // The left lobe curves from the bottom point up to the notch at (0, -0.25), and the next
        // curve mirrors it on the right back to the bottom point.
        cubicTo(-0.55f * s, -0.05f * s, -0.5f * s, -0.55f * s, 0f, -0.25f * s)
        cubicTo(0.5f * s, -0.55f * s, 0.55f * s, -0.05f * s, 0f, 0.35f * s)
        close()
    }
}

private fun shieldPath(): Path = Path().apply {
    // Same unit box as the heart: the top point is at y -0.5 and the bottom tip at 0.5. The
    // SHIELD_GLOW branch scales it by s.
    moveTo(0f, -0.50f)
    lineTo(0.42f, -0.34f)
    cubicTo(0.42f, 0.05f, 0.30f, 0.32f, 0f, 0.50f)
    // The left side ends at the left shoulder, and close() draws the straight top edge back to the
    // top point.
    cubicTo(-0.30f, 0.32f, -0.42f, 0.05f, -0.42f, -0.34f)
    close()
}

@Composable
fun EffectCanvas(effect: MessageEffect, modifier: Modifier, playId: Long) {
    // Deterministic per-effect random values: each effect looks the same on every replay.
    val offsets = remember(effect) {
        // 560 floats give four seeds each to 140 particles, the largest count drawEffect is handed
        // here.
        val rnd = Random(effect.ordinal * 7919L + 17)
        FloatArray(560) { rnd.nextFloat() }
    }
    val heart = remember { heartPath() }
    val shield = remember { shieldPath() }
    // Animate off the frame clock; shrink the budget after repeated slow frames.
    var t by remember(playId) { mutableFloatStateOf(0f) }
    // Both the clock and the particle budget start again for every new playId, so a slow frame
    // rate in one play does not carry over to the next.
    var quality by remember(playId) { mutableIntStateOf(140) }
    LaunchedEffect(playId, effect) {
        // The time of the first frame is t = 0, and all later times are measured from it.
        val start = withFrameNanos { it }
        var prev = start
        var slowFrames = 0
        // Stops requesting frames once 2.8 s have passed, the same point where drawEffectLayer's
        // fade reaches zero.
        while (t < 2.8f) {
            withFrameNanos { now ->
                if (now - prev > 25_000_000L) slowFrames++
                if (slowFrames >= 5) {
                    // Slow frames are frames over 25 ms. The counter is not reset by fast frames,
                    // only after each cut, so five slow frames spread over the play also count.
                    // Starting at 140, the budget goes 93, 62, 41, 27, and then stops at the floor
                    // of 24.
                    quality = maxOf(24, quality * 2 / 3); slowFrames = 0
                }
                prev = now
                // t is seconds since the start frame. Writing this state makes the Canvas below
                // redraw.
                t = (now - start) / 1_000_000_000f
            }
        }
    }
    Canvas(modifier) {
        // The draw reads t and quality, so each frame's update repaints with the current time and
        // budget.
        drawEffect(effect, t, offsets, quality, heart, shield)
    }
}

// ── per-effect particle rendering ───────────────────────────────────

/** One frame of [effect] at [t] seconds with [count] particles: the particle layer reads these
 *  from state holders, so they are handed over in fresh ones. */
private fun DrawScope.drawEffect(
    effect: MessageEffect,
    t: Float,
    seeds: FloatArray,
    count: Int,
    heart: Path,
    shield: Path,
) = drawEffectLayer(effect, seeds, mutableFloatStateOf(t), mutableIntStateOf(count), heart, shield)

private fun DrawScope.drawEffectLayer(
    effect: MessageEffect,
    seeds: FloatArray,
    tState: MutableFloatState,
    countState: MutableIntState,
    fourPetal: Path,
    shieldPath: Path,
) {
    // Every branch below works from the time in seconds and the particle budget read here, and
    // from the size of the draw area.
    val t = tState.floatValue
    val count = countState.intValue
    val w = size.width
    val h = size.height
    // Full opacity until 2.3 s, then linear down to zero at 2.8 s. At t = 2.55 the fade is 0.5,
    // and after 2.8 s it stays 0.
    val fade = ((2.8f - t) / 0.5f).coerceIn(0f, 1f)
    // Multiplying by density turns the dp-like constants below into pixels.
    val d = density

    when (effect) {
        MessageEffect.CONFETTI -> {
            // Confetti draws at most 120 pieces and reads seeds 0 to 479.
            val n = count.coerceAtMost(120)
            for (i in 0 until n) {
                val base = i * 4
                val x0 = seeds[base]
                val y0 = seeds[base + 1]
                val phase = seeds[base + 2]
                val delay = seeds[base + 3]
                // The delay seed staggers each piece's start by up to 0.5 s. Until its start it is
                // not drawn.
                val p = (t - delay * 0.5f)
                if (p < 0f) continue
                // gravity drop + sideways drift
                val y = -20f * d + ((y0 * 0.4f + 0.45f) * p * h)
                // Pieces more than 20 dp below the bottom are skipped.
                if (y > h + 20f * d) continue
                val wob = sin(p * 3f + phase * 6.28f) * 24f * d
                val x = x0 * w + wob
                val color = CONFETTI_COLORS[i % CONFETTI_COLORS.size]
                // The spin is in degrees, between -360 and +360 per second of the piece's own
                // time, depending on the phase seed.
                val rot = p * 360f * (phase - 0.5f) * 2f
                val pieceW = 8f * d
                val pieceH = 5f * d
                withTransform({
                    rotate(rot, pivot = Offset(x, y))
                }) {
                    drawRect(
                        color = color.copy(alpha = fade),
                        topLeft = Offset(x - pieceW / 2f, y - pieceH / 2f),
                        size = androidx.compose.ui.geometry.Size(pieceW, pieceH),
                    )
                }
            }
        }

        MessageEffect.FIREWORKS -> {
            // Three staggered bursts at fixed spots above center
            val n = (count / 3).coerceAtMost(44)
            for (b in 0 until 3) {
                // Bursts start at 0, 0.55 and 1.1 s, and each is drawn for 1.8 s of its own time.
                val bt = t - b * 0.55f
                if (bt < 0f || bt > 1.8f) continue
                // The centers sit at 28%, 50% and 72% of the width. The middle burst is 8% of the
                // height lower than the others.
                val cx = w * (0.28f + b * 0.22f)
                val cy = h * (0.30f + (b % 2) * 0.08f)
                // Each burst fades linearly over its own 1.8 s and is also multiplied by the
                // overall fade.
                val bfade = (1f - bt / 1.8f).coerceIn(0f, 1f) * fade
                val color = CONFETTI_COLORS[(b * 2) % CONFETTI_COLORS.size]
                val reach = min(w, h) * 0.32f
                for (i in 0 until n) {
                    // The modulo wraps the seed index so it stays inside the array for any budget.
                    val s = seeds[(b * n + i) * 4 % seeds.size]
                    val ang = i.toFloat() / n * 2f * PI.toFloat() + 0.2f * s
                    // The outward distance eases out and reaches full reach at 0.9 s. At bt = 0.45
                    // it is 1 − 0.5² = 0.75 of the final distance.
                    val dist = reach * (0.6f + s * 0.4f) *
                        (1f - (1f - min(1f, bt / 0.9f)).let { it * it })
                    val x = cx + cos(ang) * dist
                    val y = cy + sin(ang) * dist + h * 0.08f * bt * bt // gravity
                    drawCircle(color.copy(alpha = bfade), 2.6f * d, Offset(x, y))
                    // sparkle core
                    drawCircle(
                        Color.White.copy(alpha = bfade * 0.5f), 1.2f * d,
                        Offset(cx + cos(ang) * dist * 0.85f, cy + sin(ang) * dist * 0.85f + h * 0.08f * bt * bt)
                    )
                }
            }
        }

        MessageEffect.HEARTS -> {
            // At most 36 hearts. Each one starts up to 0.8 s late, chosen by its delay seed.
            val n = count.coerceAtMost(36)
            for (i in 0 until n) {
                val base = i * 4
                val x0 = seeds[base]
                val y0 = seeds[base + 1]
                val phase = seeds[base + 2]
                val delay = seeds[base + 3]
                val p = (t - delay * 0.8f)
                if (p < 0f) continue
                // Hearts start 30 dp below the bottom and rise at 0.35 to 0.65 heights per second.
                // They are drawn even after they leave the top.
                val y = h + 30f * d - ((y0 * 0.3f + 0.35f) * p * h)
                val x = x0 * w + sin(p * 2f + phase * 6.28f) * 20f * d
                // Each heart is 16 to 34 dp across, set by the phase seed. The unit path is scaled
                // by this size after being moved to (x, y).
                val size = (16f + phase * 18f) * d
                withTransform({
                    translate(x, y)
                    scale(size, size, Offset.Zero)
                }) {
                    drawPath(
                        fourPetal,
                        color = HEART_COLORS[i % HEART_COLORS.size].copy(alpha = fade * 0.9f)
                    )
                }
            }
        }

        MessageEffect.BALLOONS -> {
            // At most 14 balloons. The third seed of each group of four is not read in this
            // branch.
            val n = count.coerceAtMost(14)
            for (i in 0 until n) {
                val base = i * 4
                val x0 = seeds[base]
                val y0 = seeds[base + 1]
                val delay = seeds[base + 3]
                val p = (t - delay * 0.6f)
                if (p < 0f) continue
                val rx = 15f * d  // balloon half-width
                val ry = 19f * d  // balloon half-height
                // Balloons start one full height below the bottom edge and rise at 0.45 to 0.70
                // heights per second.
                val yy = h + ry * 2f - ((y0 * 0.25f + 0.45f) * p * h)
                // The horizontal position stays between 6% and 94% of the width before a sway of
                // up to 10 dp.
                val xx = (x0 * 0.88f + 0.06f) * w + sin(p * 1.6f + i.toFloat()) * 10f * d
                val color = BALLOON_COLORS[i % BALLOON_COLORS.size]
                // string
                drawLine(
                    color = Color.White.copy(alpha = fade * 0.5f),
                    start = Offset(xx, yy + ry),
                    end = Offset(xx + sin(p * 3f + i) * 6f * d, yy + ry + 34f * d),
                    strokeWidth = 1.2f * d
                )
                // body
                drawOval(
                    color = color.copy(alpha = fade * 0.92f),
                    topLeft = Offset(xx - rx, yy - ry),
                    size = androidx.compose.ui.geometry.Size(rx * 2f, ry * 2f)
                )
                // highlight
                drawOval(
                    color = Color.White.copy(alpha = fade * 0.35f),
                    topLeft = Offset(xx - rx / 2f, yy - ry * 2f / 3f),
                    size = androidx.compose.ui.geometry.Size(rx / 2f, ry / 2f)
                )
            }
        }

        MessageEffect.SHIELD_GLOW -> {
            val cx = w / 2f
            val cy = h / 2f
            // Fades in over 0.4 s, then follows the overall fade.
            val rise = (t / 0.4f).coerceAtMost(1f) * fade
            // Pulses between 0 and 1 at 1.1 cycles per second.
            val pulse = 0.5f + 0.5f * sin(t * 2f * PI.toFloat() * 1.1f)
            val base = min(w, h) * 0.28f
            // glow rings
            for (ring in 0 until 5) {
                // Five filled rings sit between 0.7 and 1.42 of the base radius, plus a small
                // pulse. Their low alphas stack, so the center looks brightest.
                val r = base * (0.7f + ring * 0.18f + pulse * 0.08f)
                drawCircle(
                    MidnightPalette.glow.copy(alpha = (0.07f + pulse * 0.05f) * rise),
                    r, Offset(cx, cy)
                )
            }
            // ice bursts
            for (k in 0 until 2) {
                // Each burst repeats every 1.25 s, and the second is half a cycle behind the
                // first. Each expands from 0.6 to 1.5 of the base radius while fading.
                val kt = ((t * 0.8f) + k * 0.5f) % 1f
                drawCircle(
                    MidnightPalette.ice.copy(alpha = (1f - kt) * 0.5f * rise),
                    base * (0.6f + kt * 0.9f),
                    Offset(cx, cy),
                    style = Stroke(2f * d)
                )
            }
            // shield plate
            val s = base * (1.1f + pulse * 0.06f)
            // The unit shield path is moved to the center and scaled by s, so the 0.035 stroke
            // width is in path units and grows with the shield.
            withTransform({
                translate(cx, cy)
                scale(s, s, Offset.Zero)
            }) {
                drawPath(shieldPath, MidnightPalette.indigo.copy(alpha = 1f * rise))
                drawPath(
                    shieldPath,
                    MidnightPalette.glow.copy(alpha = (0.6f + pulse * 0.4f) * rise),
                    style = Stroke(0.035f)
                )
            }
        }

        MessageEffect.SPOTLIGHT -> {
            // Soft radial light from the top edge
            val up = (t / 0.3f).coerceAtMost(1f) * fade
            for (ring in 0 until 4) {
                // Four circles centered 5% of the height above the top edge, with radii from 0.25
                // to 0.61 of the larger side. Their overlap makes the light strongest near the
                // top.
                val r = max(w, h) * (0.25f + ring * 0.12f)
                drawCircle(
                    Color.White.copy(alpha = 0.035f * up),
                    r,
                    Offset(w / 2f, -h * 0.05f)
                )
            }
        }

        MessageEffect.GENTLE -> {
            // At most 14 specks at fixed seeded spots. This branch reads no delay seed, so all
            // specks start together.
            val n = count.coerceAtMost(14)
            for (i in 0 until n) {
                val base = i * 4
                val x0 = seeds[base]
                val y0 = seeds[base + 1]
                val phase = seeds[base + 2]
                // Each speck pulses on its own phase. The alpha also ramps in over 0.8 s, and the
                // specks drift up 8 dp per second.
                val pulse = 0.5f + 0.5f * sin(t * 1.5f + phase * 6.28f)
                drawCircle(
                    MidnightPalette.ice.copy(alpha = 0.35f * pulse * (min(1f, t / 0.8f)) * fade),
                    (2f + phase * 3f) * d,
                    Offset(x0 * w, y0 * h - (t * 8f) * d)
                )
            }
        }
    }
}

// Rethrows the given throwable as-is, without wrapping it in another exception.
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(throwable: Throwable): Nothing = throw (throwable as T)
