package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.AttachmentRef
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.rememberAppHaptic
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The shared playback controller; `null` when none is provided. */
val LocalVoicePlayback = staticCompositionLocalOf<VoicePlaybackController?> { null }

/**
 * Provides one shared [VoicePlaybackController] to [content] through [LocalVoicePlayback], ticked and
 * paused by [VoicePlaybackHost].
 */
@Composable
fun ProvideVoicePlayback(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Uses the application context, so the controller never holds the activity. It is created once
    // per provider composition.
    val controller = remember { VoicePlaybackController(context.applicationContext) }

    // One host per provider. Ticking and the background pause for the shared controller run here,
    // not in each player.
    VoicePlaybackHost(controller)

    CompositionLocalProvider(LocalVoicePlayback provides controller, content = content)
}

/** Ticks [controller] every 100 ms while it plays and pauses it when the app goes to the background. */
@Composable
private fun VoicePlaybackHost(controller: VoicePlaybackController) {
    // Keyed on playing so the loop starts again each time playback resumes. The loop exits on its
    // own once playing turns false, so no ticks run while paused.
    LaunchedEffect(controller, controller.playing) {
        while (controller.playing) {
            controller.tick()
            delay(100L)
        }
    }
    // Si la app sale al fondo, no queremos audio: pausar y esperar un toque (o el botón detener).
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(controller, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) controller.pause()
        }
        lifecycle.addObserver(observer)
        // Leaving composition stops playback, so audio never outlives the UI that controls it.
        VoicePlaybackHostDisposable(lifecycle, observer, controller)
    }
}

/**
 * The voice message player: play/pause button, scrub bars ([VoiceScrubBars]), counter and speed
 * chip. Uses the controller from [LocalVoicePlayback], or its own one when none is provided.
 */
@Composable
fun VoiceMessagePlayer(ref: AttachmentRef, outgoing: Boolean) {
    val context = LocalContext.current
    // With no provider, each clip gets its own controller, recreated when ref.id changes, and its
    // own host for ticking and background pause.
    val controller =
        LocalVoicePlayback.current
            ?: remember(ref.id) { VoicePlaybackController(context.applicationContext) }.also {
                // Sin proveedor: controlador propio con el mismo tick y la pausa al salir.
                VoicePlaybackHost(it)
            }

    // Marks this clip as shown while it is composed.
    DisposableEffect(ref.id, controller) {
        // Counts +1/-1 per composed player of this clip so the controller can tell whether any of
        // them is on screen. VoiceMiniPlayer hides while one is.
        controller.shownChanged(ref.id, +1)
        VoiceMessagePlayerDisposable(controller, ref)
    }

    val scope = rememberCoroutineScope()
    val haptic = rememberAppHaptic()
    val scheme = MaterialTheme.colorScheme
    // Saliente: tinta y botón onPrimaryContainer, icono primaryContainer, chip = tinta atenuada.
    // Entrante: tinta onSurface, botón primary con onPrimary, chip raised.
    val ink = if (outgoing) scheme.onPrimaryContainer else scheme.onSurface
    val accent = if (outgoing) scheme.onPrimaryContainer else scheme.primary
    val accentInk = if (outgoing) scheme.primaryContainer else scheme.onPrimary
    val chipFill = if (outgoing) ink.copy(alpha = 0.12f) else CherAmi.colors.raised

    val onThis = controller.currentId == ref.id
    val playingHere = onThis && controller.playing
    // The controller's duration is preferred once it is known for this clip. Otherwise the
    // attachment's duration is used, or 0 if it has none.
    val total = if (onThis && controller.durationMs > 0) controller.durationMs else (ref.durationMs ?: 0L)
    // Other clips always show position 0, so only the current clip shows progress.
    val position = if (onThis) controller.positionMs else 0L
    val durationText = voiceDuration(total)
    val action =
        if (playingHere) stringResource(R.string.voice_pause_message)
        else stringResource(R.string.voice_play_message, durationText)

    Column {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Target táctil de 48dp con el icono visible de ~36dp dentro; descripción para TalkBack.
            Box(
                modifier =
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .clickable { scope.launch(block = voiceMessageToggle(controller, ref)) }
                        .semantics {
                            contentDescription = action
                            role = Role.Button
                        },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(accent),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = if (playingHere) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = null,
                        tint = accentInk,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
            // Barras de desplazamiento + contador.
            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                // Played bars use the button's colour; unplayed bars use the ink at 35% alpha.
                val played = accent
                val rest = ink.copy(alpha = 0.35f)
                VoiceScrubBars(
                    levels = null,
                    positionMs = position,
                    durationMs = total,
                    played = played,
                    rest = rest,
                    modifier = Modifier.widthIn(min = 112.dp, max = 132.dp).height(36.dp),
                    onSeek = { ms -> scope.launch(block = voiceMessageSeek(controller, ref, ms)) },
                )
                // Current clip: "position / total". Otherwise: only duration.
                Text(
                    text = if (onThis) "${voiceDuration(position)} / $durationText" else durationText,
                    style = MaterialTheme.typography.labelSmall,
                    color = ink.copy(alpha = 0.8f),
                    maxLines = 1,
                )
            }
            // Un toque cicla la velocidad.
            VoiceSpeedChip(
                speed = controller.speed,
                fill = chipFill,
                ink = ink,
                onChange = {
                    controller.cycleSpeed()
                    haptic(AppHaptic.SELECT)
                },
            )
        }
        // Un fallo de este clip se muestra debajo de su reproductor.
        controller.problem?.takeIf { it.first == ref.id }?.let { (_, message) ->
            Text(
                text = message,
                style = MaterialTheme.typography.labelMedium,
                color = scheme.error,
            )
        }
    }
}

/**
 * The scrub bars of the player: waveform, position marker and seek control at once. 40 bars,
 * the played ones in [played] and the rest in [rest] (mirrored in RTL). A tap seeks to the touched
 * point; a drag shows the target while the finger moves. Exposed to accessibility as a progress bar
 * with a seek action and forward/back custom actions.
 * [levels] are levels in 0..1; `null` draws fixed-height bars.
 */
@Composable
fun VoiceScrubBars(
    levels: List<Float>?,
    positionMs: Long,
    durationMs: Long,
    played: Color,
    rest: Color,
    modifier: Modifier = Modifier,
    onSeek: (Long) -> Unit,
) {
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val haptic = rememberAppHaptic()
    // Lambda y duración actuales, sin reiniciar los pointerInput.
    val currentSeek = rememberUpdatedState(onSeek)
    val currentDuration = rememberUpdatedState(durationMs)
    // Arrastre en curso (0..1): mientras dura, las barras siguen al dedo.
    var dragFraction by remember { mutableStateOf<Float?>(null) }
    // While a drag is in progress, the finger's fraction replaces the playback position. The bars
    // and the progress semantics both show the drag target.
    val shown = dragFraction ?: VoicePlayback.fraction(positionMs, durationMs)

    val description =
        stringResource(
            R.string.voice_position,
            voiceDuration(positionMs),
            voiceDuration(durationMs),
        )
    val forward = stringResource(R.string.voice_forward)
    val backward = stringResource(R.string.voice_back)

    val seekModifier =
        modifier
            .pointerInput(rtl) {
                detectTapGestures { point ->
                    if (currentDuration.value > 0) {
                        currentSeek.value(
                            VoicePlayback.seekMs(fractionAt(rtl, point.x, size.width), currentDuration.value),
                        )
                    }
                }
            }
            .pointerInput(rtl) {
                // Moves are consumed so a surrounding scroll does not take the horizontal drag.
                // Only the final fraction is sought, once, on drag end. A cancelled drag seeks
                // nothing.
                detectHorizontalDragGestures(
                    onDragStart = { point ->
                        dragFraction = fractionAt(rtl, point.x, size.width)
                        haptic(AppHaptic.SELECT)
                    },
                    onDragEnd = {
                        val target = dragFraction
                        dragFraction = null
                        if (target != null && currentDuration.value > 0) {
                            currentSeek.value(VoicePlayback.seekMs(target, currentDuration.value))
                        }
                    },
                    onDragCancel = { dragFraction = null },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        dragFraction = fractionAt(rtl, change.position.x, size.width)
                    },
                )
            }
            .semantics {
                contentDescription = description
                // Reports shown rather than the raw position, so during a drag accessibility sees
                // the same fraction as the bars.
                progressBarRangeInfo = ProgressBarRangeInfo(shown, 0f..1f)
                setProgress { target ->
                    currentSeek.value(VoicePlayback.seekMs(target, currentDuration.value))
                    true
                }
                customActions =
                    listOf(
                        CustomAccessibilityAction(forward) {
                            // The step is taken from positionMs of the latest composition. This
                            // block is rebuilt on each recomposition, so the value is current.
                            currentSeek.value(VoicePlayback.step(positionMs, currentDuration.value, true))
                            true
                        },
                        CustomAccessibilityAction(backward) {
                            currentSeek.value(VoicePlayback.step(positionMs, currentDuration.value, false))
                            true
                        },
                    )
            }

    Canvas(modifier = seekModifier) {
        val bars = 40
        val slot = size.width / bars
        // The bar width never drops below 1.5 px. For example, 120 px wide gives a 3 px slot and
        // 1.65 px bars, while 80 px gives a 2 px slot and would give 1.1 px, which is raised to
        // 1.5.
        val barWidth = (slot * 0.55f).coerceAtLeast(1.5f)
        val playedBars = VoicePlayback.playedBars(shown)

        // Niveles remuestreados a una entrada por barra.
        val samples: List<Float>? =
            levels?.let { source ->
                List(bars) { i -> source.getOrNull((i * source.size / bars)) ?: 0f }
            }

        // Each bar takes the level at index i * size / 40, using integer division. With 100
        // levels, bar 39 reads level 97. A shorter list repeats entries, and an empty list reads
        // 0. Height is 0.15..0.95 of the canvas; with no levels it is 0.51 of it.
        repeat(bars) { index ->
            val base = samples?.get(index) ?: 0.45f
            // Sin niveles, altura fija; con niveles, el nivel marca la altura. Mínimo = ancho de la barra.
            val height = (size.height * (0.15f + 0.8f * base)).coerceAtLeast(barWidth)
            // RTL: espejo exacto.
            var left = index * slot + (slot - barWidth) / 2f
            // Mirroring here makes bar 0 the rightmost one, so played bars fill from the right in
            // RTL, matching fractionAt.
            if (rtl) left = size.width - left - barWidth
            drawRoundRect(
                color = if (index < playedBars) played else rest,
                topLeft = Offset(left, (size.height - height) / 2f),
                size = Size(barWidth, height),
                cornerRadius = CornerRadius(barWidth / 2f),
            )
        }
    }
}

/**
 * Turns a touch x into a 0..1 fraction. Zero width gives 0, and points past either edge are
 * clamped. For example, x = 30 on width 120 gives 0.25, or 0.75 in RTL.
 */
internal fun fractionAt(rtl: Boolean, x: Float, width: Int): Float {
    if (width <= 0) return 0f
    val raw = (x / width).coerceIn(0f, 1f)
    return if (rtl) 1f - raw else raw
}

/** Chip de velocidad: muestra el valor actual y un toque llama a [onChange]. Descripción y acción
 *  para TalkBack; área de 48dp. */
@Composable
fun VoiceSpeedChip(speed: Float, fill: Color, ink: Color, onChange: () -> Unit) {
    val description =
        stringResource(R.string.voice_speed, VoicePlayback.number(speed))
    val action = stringResource(R.string.voice_speed_change)
    Box(
        modifier =
            Modifier.size(48.dp, 48.dp)
                .clip(RoundedCornerShape(13.dp))
                .clickable(onClick = onChange)
                .semantics {
                    contentDescription = description
                    role = Role.Button
                    // Gives TalkBack a label for the click action. The call is the same as a tap.
                    onClick(label = action) {
                        onChange()
                        true
                    }
                },
        contentAlignment = Alignment.Center,
    ) {
        // Target de 48dp; la píldora visible, de al menos 26dp de alto, dentro.
        Box(
            modifier =
                Modifier.heightIn(min = 26.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(fill)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = VoicePlayback.chip(speed),
                style = MaterialTheme.typography.labelMedium,
                color = ink,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

/** Mini-reproductor: se muestra cuando hay un audio en curso cuyo mensaje no está a la vista.
 *  Play/pausa, velocidad y cerrar en una fila. No pinta nada sin controlador o sin audio. */
@Composable
fun VoiceMiniPlayer(modifier: Modifier = Modifier) {
    val controller = LocalVoicePlayback.current ?: return
    // Nothing is drawn unless a clip is loaded and none of its players are composed.
    if (controller.currentId == null || controller.currentShown) return
    val ink = CherAmi.colors
    val haptic = rememberAppHaptic()
    val playAction =
        if (controller.playing) stringResource(R.string.voice_pause_message)
        else stringResource(R.string.voice_play_message, voiceDuration(controller.durationMs))
    val stopAction = stringResource(R.string.voice_stop)

    Row(
        modifier =
            modifier
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(ink.raised)
                .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Play/pausa: área de 48dp, icono en primary.
        Box(
            modifier =
                Modifier.size(48.dp)
                    .clip(CircleShape)
                    .clickable {
                        // Acts on the clip already loaded in the controller. The mini player has
                        // no attachment to start a new one.
                        if (controller.playing) controller.pause() else controller.resume()
                    }
                    .semantics {
                        contentDescription = playAction
                        role = Role.Button
                    },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (controller.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = null,
                tint = ink.primary,
            )
        }
        Icon(imageVector = Icons.Filled.GraphicEq, contentDescription = null, tint = ink.muted, modifier = Modifier.size(18.dp))
        // Etiqueta arriba; posición / duración abajo.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp), horizontalAlignment = Alignment.Start) {
            Text(
                text = stringResource(R.string.chat_preview_voice),
                style = MaterialTheme.typography.labelLarge,
                color = ink.text,
                maxLines = 1,
            )
            Text(
                text = "${voiceDuration(controller.positionMs)} / ${voiceDuration(controller.durationMs)}",
                style = MaterialTheme.typography.labelSmall,
                color = ink.muted,
                maxLines = 1,
            )
        }
        // Un toque cicla la velocidad.
        VoiceSpeedChip(speed = controller.speed, fill = ink.surface, ink = ink.text, onChange = {
            controller.cycleSpeed()
            haptic(AppHaptic.SELECT)
        })
        // Cerrar: detiene la reproducción; área de 48dp.
        Box(
            modifier =
                Modifier.size(48.dp)
                    .clip(CircleShape)
                    .clickable { controller.stop() }
                    .semantics {
                        contentDescription = stopAction
                        role = Role.Button
                    },
            contentAlignment = Alignment.Center,
        ) { Icon(imageVector = Icons.Filled.Close, contentDescription = null, tint = ink.muted) }
    }
}
