/*
 * Builds the disappearing-message timer UI and an in-memory video player. timerLabel turns a
 * second count into a localized label; timerChoiceLabels pairs each ChatPayload.TIMER_CHOICES
 * entry with it; timerExplanation and TimerExplanation wrap it in a sentence. MessageTimerButton
 * shows the next-message override held by SignalMessaging, where null means use the chat's timer.
 * Its dialog writes a choice back through setNextMessageTimer. InMemoryVideo creates a MediaPlayer
 * only once its TextureView surface is available, and releases it when the surface is destroyed or
 * the bytes change.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType

private val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_close))
}

private val nextTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.chat_timer_next_title))
}

/** Pairs each of [ChatPayload.TIMER_CHOICES] (seconds; 0 turns the timer off) with its display label. */
fun timerChoiceLabels(context: Context): List<Pair<Int, String>> =
    ChatPayload.TIMER_CHOICES.map { it to timerLabel(context, it) }

/**
 * Exact matches are checked before the ranges, and the ranges truncate. For example, 90 becomes 1
 * minute and 5400 becomes 1 hour. 604800 is special-cased to 7 days, where the hours branch would
 * give 168 hours. Other multi-day values stay in hours, so 172800 reads as 48 hours.
 */
fun timerLabel(context: Context, seconds: Int): String {
    val resources = context.resources
    return when {
        seconds == 0 -> context.getString(R.string.chat_timer_off)
        seconds == 7 * 24 * 3600 -> resources.getQuantityString(R.plurals.chat_timer_days, 7, 7)
        seconds == 24 * 3600 -> resources.getQuantityString(R.plurals.chat_timer_hours, 24, 24)
        // The count is passed twice: once to pick the plural form, and once as the format
        // argument.
        seconds < 60 -> resources.getQuantityString(R.plurals.chat_timer_seconds, seconds, seconds)
        // Integer division drops the remainder, so 150 seconds shows as 2 minutes.
        seconds < 3600 -> resources.getQuantityString(R.plurals.chat_timer_minutes, seconds / 60, seconds / 60)
        else -> resources.getQuantityString(R.plurals.chat_timer_hours, seconds / 3600, seconds / 3600)
    }
}

/**
 * Any value of zero or less counts as off here, while timerLabel special-cases only exactly 0.
 */
fun timerExplanation(context: Context, seconds: Int): String =
    if (seconds <= 0) context.getString(R.string.chat_timer_explanation_off)
    else context.getString(R.string.chat_timer_explanation, timerLabel(context, seconds))

/**
 * Plays a video from in-memory bytes (see [InMemoryMedia]) on a [TextureView]; tapping
 * toggles play/pause. Failures to create or prepare the player are reported via [onError].
 */
@Composable
fun InMemoryVideo(bytes: ByteArray, modifier: Modifier = Modifier, onError: () -> Unit = {}) {
    // Starts at 16:9 and is replaced once the player reports a real video size. It is keyed by
    // bytes, so new media starts again at 16:9.
    var ratio by remember(bytes) { mutableStateOf(16f / 9f) }
    // A one-slot array holds the current player. The surface listener, the click handler and the
    // dispose block all share this reference, and changing it never triggers recomposition.
    val players = remember(bytes) { arrayOfNulls<MediaPlayer>(1) }
    DisposableEffect(bytes) {
        // Runs when bytes change or the composable leaves. stop can throw in some player states,
        // so it is wrapped, and release still runs afterwards.
        onDispose {
            players[0]?.let { runCatching { it.stop() }; it.release() }
            // Clearing the slot turns the same cleanup in onSurfaceTextureDestroyed into a no-op,
            // so each player is released once.
            players[0] = null
        }
    }

    // Keyed by bytes so new bytes get a new view whose listener uses the current bytes and holder.
    key(bytes) {
    // The factory runs once per key, so each new byte array gets a fresh TextureView and listener
    // that capture those bytes.
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    private var surface: Surface? = null

                    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                        // The player is created only once a surface exists. If creation fails,
                        // onError is called and the listener returns before anything is stored in
                        // players.
                        val player = runCatching { InMemoryMedia.player(bytes) }.getOrElse { onError(); return }
                        players[0] = player
                        // The Surface wrapping the texture is kept in the listener field, so it
                        // can be released when the texture is destroyed.
                        player.setSurface(Surface(texture).also { surface = it })
                        // Zero dimensions are ignored, because they would give a ratio that
                        // aspectRatio rejects. For example, 1920×1080 becomes about 1.78.
                        player.setOnVideoSizeChangedListener { _, w, h ->
                            if (w > 0 && h > 0) ratio = w.toFloat() / h
                        }
                        // Playback starts by itself once the asynchronous prepare completes.
                        player.setOnPreparedListener { it.start() }
                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to call a completion listener.
                        player.setOnErrorListener { _, _, _ -> onError(); true }
                        // prepareAsync can throw at once in an illegal state. That failure is
                        // reported through onError as well.
                        runCatching { player.prepareAsync() }.onFailure { onError() }
                    }
                    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}
                    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
                    // Returning true tells TextureView to release the SurfaceTexture itself. The
                    // player and the wrapping Surface are released here first.
                    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                        players[0]?.let { runCatching { it.stop() }; it.release() }
                        players[0] = null
                        surface?.release()
                        surface = null
                        return true
                    }
                }
                // Before the surface exists the slot is null, so taps do nothing. isPlaying, pause
                // and start can throw before preparation finishes, so those calls are wrapped.
                setOnClickListener {
                    players[0]?.let { p ->
                        runCatching { if (p.isPlaying) p.pause() else p.start() }
                    }
                }
            }
        },
        modifier = modifier.fillMaxWidth().aspectRatio(ratio),
    )
    }
}

@Composable
fun TimerExplanation(seconds: Int) {
    val context = LocalContext.current
    Text(
        text = timerExplanation(context, seconds),
        fontSize = AppType.bodySmall,
    )
}

/** Button that picks a disappearing timer for the next message in a conversation. */
@Composable
fun MessageTimerButton(
    conversationId: String,
    revision: Int,
    enabled: Boolean,
) {
    var showMenu by remember { mutableStateOf(false) }
    // Reloaded whenever conversationId or revision changes, so bumping revision re-reads the
    // stored override. null is the "use chat" choice below.
    var pendingTimer by remember(conversationId, revision) {
        mutableStateOf(SignalMessaging.nextMessageTimer(conversationId))
    }
    // The chat's own timer, reloaded on the same keys, is shown in the dialog body and used when
    // no override is set.
    val conversationTimer = remember(conversationId, revision) {
        SignalMessaging.timer(conversationId)
    }
    val context = LocalContext.current
    // Copied into a local val because the delegated var cannot be smart-cast. There are three
    // cases: null shows the bare icon, 0 shows the off label, and any other value shows the short
    // label.
    val currentPending = pendingTimer
    val label = if (currentPending == null) "⏱"
        else if (currentPending == 0) "⏱ ${stringResource(R.string.chat_timer_off)}"
        else "⏱ ${shortLabel(context, currentPending)}"
    TextButton(onClick = { showMenu = true }, enabled = enabled) {
        Text(
            text = label,
            color = if (pendingTimer != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.bodySmall,
        )
    }
    if (showMenu) {
        AppAlertDialog(
            onDismissRequest = { showMenu = false },
            confirmButton = {
                TextButton(onClick = { showMenu = false }) {
                    Text(stringResource(R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.chat_timer_next_title)) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        stringResource(
                            R.string.chat_timer_next_body,
                            timerLabel(context, conversationTimer),
                        ),
                        fontSize = AppType.bodySmall,
                    )
                    // Clears the override both in storage and in local state, then closes the
                    // dialog. The button label updates without waiting for a revision change.
                    TextButton(onClick = {
                        SignalMessaging.setNextMessageTimer(conversationId, null)
                        pendingTimer = null
                        showMenu = false
                    }) {
                        // The check mark sits on "use chat" exactly when no override is set.
                        val mark = if (pendingTimer == null) " ✓" else ""
                        Text(stringResource(R.string.chat_timer_use_chat) + mark)
                    }
                    for ((seconds, label) in timerChoiceLabels(context)) {
                        // Each choice writes storage and local state together, so the dialog and
                        // the button agree at once.
                        TextButton(onClick = {
                            SignalMessaging.setNextMessageTimer(conversationId, seconds)
                            pendingTimer = seconds
                            showMenu = false
                        }) {
                            val chosenSeconds = pendingTimer
                            val mark = if (chosenSeconds == seconds) " ✓" else ""
                            Text(label + mark)
                        }
                    }
                    // Explains the timer that will apply: the override if one is set, otherwise
                    // the chat's timer. An override of 0 is not null, so it explains "off" rather
                    // than falling back.
                    Text(
                        text = timerExplanation(context, pendingTimer ?: conversationTimer),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = com.renvotro.midnightmessenger.ui.AppType.labelMedium,
                    )
                    Text(
                        text = stringResource(R.string.chat_disappearing_limits),
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .clickable { },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = com.renvotro.midnightmessenger.ui.AppType.labelMedium,
                    )
                }
            },
        )
    }
}

/**
 * Only these five values get compact forms; 3600 and 86400 both use the hours form. Any other
 * value falls back to the full timerLabel, so 30 gets the plural seconds label.
 */
private fun shortLabel(context: Context, seconds: Int): String = when (seconds) {
    5 -> context.getString(R.string.chat_timer_short_seconds, 5)
    5 * 60 -> context.getString(R.string.chat_timer_short_minutes, 5)
    3600 -> context.getString(R.string.chat_timer_short_hours, 1)
    24 * 3600 -> context.getString(R.string.chat_timer_short_hours, 24)
    7 * 24 * 3600 -> context.getString(R.string.chat_timer_short_days, 7)
    else -> timerLabel(context, seconds)
}
