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

/** Opt-in toggle for effect suggestions. */
@Composable
fun EffectSuggestionsToggle() {
    val context = LocalContext.current
    var on by remember { mutableStateOf(MessageEffectSettings.suggestionsOn(context)) }
    com.renvotro.midnightmessenger.ui.PreferenceToggle(
        stringResource(R.string.compose_effect_suggest_title),
        stringResource(R.string.compose_effect_suggest_body),
        on,
        { checked ->
            on = checked
            // Persisted right away, so the stored setting always matches the toggle.
            MessageEffectSettings.setSuggestions(context, checked)
        },
    )
}

/**
 * The `when` is exhaustive, so adding a MessageEffect value needs a matching string resource here.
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
    // A plain array rather than Compose state, so writing the last seen tick never triggers
    // recomposition or restarts the effect. It is reset when the conversation changes.
    val lastResumeTick = remember(conversationId) { intArrayOf(-1) }
    androidx.compose.runtime.DisposableEffect(lifecycle) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) resumeTick.intValue += 1
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the lifecycle owner changes, keeps a stale
        // lifecycle from bumping this tick.
        onDispose { lifecycle.removeObserver(observer) }
    }
    androidx.compose.runtime.LaunchedEffect(conversationId, entries, resumeTick.intValue) {
        // Deferred until foreground: bail out before claiming visit state so a
        // later ON_RESUME on this tick is not mistaken for a fresh resume.
        if (!lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) return@LaunchedEffect
        // The holder starts at -1 while the tick starts at 0, so the first run for a conversation
        // always counts as coming from a resume. Later runs count only if ON_RESUME bumped the
        // tick since the last claim.
        val fromResume = lastResumeTick[0] != resumeTick.intValue
        lastResumeTick[0] = resumeTick.intValue
        // Entries that are not messages never play, even if they carry an effect.
        val withEffects = entries.filter { it.effect != null && it.isMessage() }
        val unplayed = withEffects.filter {
            !MessageEffectSettings.wasPlayed(context, effectKey(conversationId, it))
        }
        // Only the newest unplayed effect is ever considered. With no unplayed effects, nothing is
        // decided and nothing is marked.
        val latest = unplayed.lastOrNull() ?: return@LaunchedEffect
        // Mute and quiet hours apply only to incoming messages. If the quiet-hours check throws,
        // it is treated as not active.
        val mutedOrQuietHours = !latest.outgoing &&
            (SignalMessaging.isMuted(context, conversationId) ||
                runCatching { com.renvotro.midnightmessenger.notifications.AndroidQuietHours.isActive(context) }
                    .getOrDefault(false))
        val key = effectKey(conversationId, latest)
        val play = EffectPlayPolicy.decide(
            latest.effect,
            false,
            false,
            fromResume,
            mutedOrQuietHours,
            reducedMotion,
            MessageEffectSettings.batterySaver(context),
        )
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
    EffectOverlay()
}

private const val MAX_PARTICLES = 140
private const val MIN_PARTICLES = 24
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
