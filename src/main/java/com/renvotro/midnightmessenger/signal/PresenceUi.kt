package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.LoftColors
import com.renvotro.midnightmessenger.ui.PreferenceToggle
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Interval between presence ticks. */
private const val TICK_MS = 10_000L

/**
 * The pending offline broadcast from the last presence loop. The next
 * presence loop cancels it when it starts, so presence doesn't flicker
 * offline→online when moving between screens.
 */
private var offlineJob: Job? = null

/**
 * Live presence for the composed surface: while the lifecycle is RESUMED,
 * announce presence, answer heard beats every [TICK_MS] and re-announce
 * every two minutes. When the loop stops, an offline broadcast is
 * scheduled after a short delay.
 */
@Composable
fun PresenceWhileComposed() {
    val applicationContext = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            presenceLoop(applicationContext)
        }
    }
}

/**
 * A contact's "online now" dot — a breathing glow around a solid core,
 * pinned to the bottom-end of an avatar-sized box. Shown only while that
 * contact is online and the avatar is at least 24 dp; otherwise nothing
 * is drawn.
 */
@Composable
fun PresenceDot(accountId: String, avatarSize: Dp) {
    // Re-read liveness whenever the presence revision changes.
    val presenceTick = SignalMessaging.presenceRevision.collectAsState().value
    val live = remember(presenceTick, accountId) { SignalMessaging.isOnlineNow(accountId) }
    if (!live || avatarSize < 24.dp) return
    val description = stringResource(R.string.soc_presence_online_now)
    // A 40 dp avatar gives 11.2 dp; 24 dp gives 6.72, raised to 9; 80 dp gives 22.4, capped at 18.
    val dot = (avatarSize.value * 0.28f).coerceIn(9f, 18f).dp
    val reducedMotion = rememberReducedMotion()
    // With reduced motion the glow holds at alpha 0.55 × 0.5 = 0.275; animated it swings between
    // about 0.14 and 0.41.
    val breath = if (reducedMotion) 0.5f else rememberInfiniteTransition(label = "presence").animateFloat(
        initialValue = 0.25f, targetValue = 0.75f,
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse), label = "glow",
    ).value
    val surfaceColor = MaterialTheme.colorScheme.surface
    Box(
        modifier = Modifier.size(avatarSize),
        contentAlignment = Alignment.BottomEnd,
    ) {
        Canvas(modifier = Modifier
            .size(dot)
            .semantics {
                contentDescription = description // announced to TalkBack too
            }) {
            val r = size.minDimension / 2f
            // The glow breathes; the core stays solid; a surface ring
            // separates the dot from the avatar it sits on.
            drawCircle(LoftColors.online.copy(alpha = 0.55f * breath), radius = r * 1.0f)
            // This leaves a surface-coloured ring from 0.6r to 0.78r between core and glow.
            drawCircle(surfaceColor, radius = r * 0.78f)
            drawCircle(LoftColors.online, radius = r * 0.6f)
        }
    }
}

/** The settings toggle for presence; a change is applied through
 *  [SignalMessaging.setPresence]. */
@Composable
fun PresenceToggle() {
    val applicationContext = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Read once on first composition; a tap updates it at once, before setPresence finishes.
    val enabled = remember { mutableStateOf(SignalMessaging.presenceEnabled()) }
    val title = stringResource(R.string.soc_presence_title)
    val body = stringResource(R.string.soc_presence_body)
    PreferenceToggle(title, body, enabled.value, { on ->
        enabled.value = on
        coroutineScope.launch { SignalMessaging.setPresence(applicationContext, on) }
    })
}

private suspend fun presenceLoop(context: Context) {
    // Cancel the previous loop's pending offline broadcast before announcing, or that delayed
    // "offline" could land after this "online" and flip presence back.
    offlineJob?.cancel()
    offlineJob = null
    try {
        if (SignalMessaging.presenceEnabled()) SignalMessaging.broadcastPresence(context, true)
        var sinceHello = 0L
        while (true) {
            delay(TICK_MS)
            sinceHello += TICK_MS
            if (SignalMessaging.presenceEnabled()) { // checked per tick, so disabling mid-session stands down
                SignalMessaging.answerPresence(context)
                // sinceHello grows even while presence is off, so after re-enabling the
                // re-announce can fire on the very next tick; otherwise 12 ticks × 10 s = 120 s.
                if (sinceHello >= 120_000L) {
                    // Re-announce every two minutes.
                    SignalMessaging.broadcastPresence(context, true, true)
                    sinceHello = 0L
                }
            }
            // Bumped every tick even when presence is off, so every PresenceDot re-checks
            // isOnlineNow and drops once liveness lapses.
            SignalMessaging.presenceRevision.value++ // re-read liveness — the dot steps aside the moment it lapses
        }
    } finally {
        // Off the chat → schedule the offline broadcast.
        val app = context.applicationContext
        // This runs when repeatOnLifecycle cancels the loop below RESUMED, so the broadcast goes
        // to the background scope instead of this cancelled coroutine, with the application
        // context so the screen's context isn't held.
        offlineJob = SignalMessaging.background.launch { offlineBroadcast(app) }
    }
}

/** Give a navigation handoff a breath before disclosing "gone" — the next
 *  screen's [presenceLoop] cancels this first, keeping presence steady. */
private suspend fun offlineBroadcast(app: Context) {
    // This 5 s window lets the next screen's presenceLoop cancel this job before "gone" is sent.
    delay(5_000)
    SignalMessaging.broadcastPresence(app, false)
    SignalMessaging.presenceRevision.value++
}
