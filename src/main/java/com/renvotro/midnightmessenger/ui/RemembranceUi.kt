package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renvotro.midnightmessenger.R
import java.time.LocalDate

/** Fixed colours of the dark remembrance card. */
private val CARD_NIGHT = Color(0xFF121110)
internal val CARD_INK = Color(0xFFF4EBD8)
private val CARD_SOFT = Color(0xFFCFC6B4)

/**
 * The anniversary badge drawn by [RemembranceArt], centred and scaled to the
 * given size. Not a button: the ring around it is the entry point.
 * Accessibility is the ring's job; the seal is decorative and hidden from
 * talkback.
 */
@Composable
fun RemembranceSeal(sizeDp: Int, modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier
            .size(sizeDp.dp)
            .clearAndSetSemantics { },
    ) {
        val nativeCanvas = drawContext.canvas.nativeCanvas
        // The save/restore pair keeps the translation from leaking into anything drawn later on
        // the same canvas.
        nativeCanvas.save()
        nativeCanvas.translate(size.width / 2, size.height / 2)
        // The seal is drawn around the origin with a radius of half the smaller side, so the
        // canvas is first moved to its centre.
        RemembranceArt.seal(nativeCanvas, size.minDimension / 2)
        nativeCanvas.restore()
    }
}

/**
 * The entry point to the card: a ring around the seal, outlined in the theme's
 * outline colour, or drawn thicker with a gold sweep when this year's
 * remembrance is [Remembrance.Ring.NEW] against the stored seen-year.
 *
 * [previewNew] pins the ring's look without consulting the seen-year; null
 * lets the store decide.
 */
@Composable
fun RemembranceRing(previewNew: Boolean? = null, onOpen: () -> Unit) {
    val context = LocalContext.current
    // Runs once per ring composition; the ring shows the store's current seenYear until loading
    // updates it.
    LaunchedEffect(Unit) { RemembranceStore.load(context) }
    val seenYear by RemembranceStore.seenYear.collectAsState()
    val isNew = previewNew
        ?: (Remembrance.ring(LocalDate.now().year, seenYear) == Remembrance.Ring.NEW)
    val ringBrush = if (isNew) {
        Brush.sweepGradient(listOf(SealColors.seal, SealColors.goldTop, SealColors.gold, SealColors.seal))
    } else {
        SolidColor(MaterialTheme.colorScheme.outline)
    }
    val label = stringResource(R.string.rem_ring_label)
    val description = stringResource(
        if (isNew) R.string.rem_ring_description_new else R.string.rem_ring_description,
    )
    Column(
        modifier = Modifier
            .width(70.dp)
            .clickable(
                onClickLabel = stringResource(R.string.rem_open_label),
                onClick = onOpen,
            )
            .semantics { contentDescription = description },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(62.dp)
                .border(BorderStroke(if (isNew) 3.dp else 1.5.dp, ringBrush), CircleShape)
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The 62dp box minus 4dp padding per side leaves 54dp, so the 52dp seal keeps a 1dp
            // gap inside the ring.
            RemembranceSeal(sizeDp = 52)
        }
        Text(
            text = label,
            fontSize = AppType.labelMedium,
            fontWeight = if (isNew) FontWeight.SemiBold else FontWeight.Normal,
            letterSpacing = (-0.1).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Shows the remembrance card for the launcher's current request, if any, and
 * reports back to the launcher when that card closes.
 */
@Composable
fun RemembranceHost() {
    val request by RemembranceLauncher.request.collectAsState()
    // With no request, nothing is composed.
    val pending = request ?: return
    // Each distinct request mounts its own card.
    key(pending.serial) {
        // The close callback reports the exact request this card was mounted for.
        RemembranceCard(
            preview = pending.preview,
            onClose = { RemembranceLauncher.closed(pending) },
        )
    }
}

/**
 * The full-screen remembrance card, shown in a dialog. The seal fades and
 * rises in once unless reduced motion is on.
 *
 * Outside [preview] the dialog takes the app's secure policy and opening the
 * card marks [year] as seen; a preview inherits the policy and marks nothing.
 * Any sound started here stops when the card is dismissed, the activity stops,
 * or the card leaves the composition.
 */
@Composable
fun RemembranceCard(
    preview: Boolean = false,
    year: Int = LocalDate.now().year,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val reducedMotion = rememberReducedMotion()
    var playing by remember { mutableStateOf(false) }

    // Opening the card marks the year seen, except in preview.
    LaunchedEffect(Unit) {
        if (!preview) RemembranceStore.markSeen(context, year)
    }
    // Stopping the activity stops the sound and resets the play button.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                RemembranceSound.stop()
                // The sound was stopped outside the button, so the button is reset to offer Play
                // again.
                playing = false
            }
        }
        lifecycle.addObserver(observer)
        // The observer is removed before the final stop, so no ON_STOP can arrive after disposal.
        onDispose {
            lifecycle.removeObserver(observer)
            // Leaving the composition always silences the card's sound.
            RemembranceSound.stop()
        }
    }

    // Every way out (back, dialog dismiss, Close) goes through this, so sound always stops before
    // the launcher is told the card closed.
    val dismiss: () -> Unit = remember(onClose) {
        {
            RemembranceSound.stop()
            onClose()
        }
    }

    // With reduced motion the seal starts fully shown, and the effect below never animates it; the
    // flag is read once, so a later change does not replay the fade.
    val appear = remember { Animatable(if (reducedMotion) 1f else 0f) }
    LaunchedEffect(Unit) {
        if (!reducedMotion) appear.animateTo(1f, tween(900))
    }

    val appPolicy = appSecurePolicy()
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            securePolicy = appPolicy.takeIf { !preview } ?: SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Back inside the dialog is routed to dismiss so it also silences the sound.
        BackHandler(onBack = dismiss)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(CARD_NIGHT)
                .systemBarsPadding(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 28.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                RemembranceSeal(
                    sizeDp = 150,
                    modifier = Modifier.graphicsLayer {
                        alpha = appear.value
                        // Offset shrinks linearly with the animation: at appear 0 the seal sits
                        // 24dp low, at 0.5 it is 12dp low, at 1 it rests in place.
                        translationY = (1f - appear.value) * 24.dp.toPx()
                    },
                )
                Text(
                    text = stringResource(R.string.rem_title),
                    modifier = Modifier.semantics { heading() },
                    color = CARD_INK,
                    fontSize = AppType.headlineMedium,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Serif,
                    textAlign = TextAlign.Center,
                )
                // The year count serves both as the plural quantity and as the format argument.
                val years = Remembrance.yearsSince(year)
                Text(
                    text = pluralStringResource(R.plurals.rem_date_line, years, years),
                    color = Color(0xFFD9BE7C),
                    fontSize = AppType.bodyMedium,
                    letterSpacing = 1.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                for (line in listOf(R.string.rem_line_silence, R.string.rem_line_cher_ami, R.string.rem_line_remember)) {
                    Text(
                        text = stringResource(line),
                        color = CARD_INK,
                        fontSize = AppType.bodyLarge,
                        fontFamily = FontFamily.Serif,
                        textAlign = TextAlign.Center,
                        lineHeight = 25.sp,
                    )
                }
                Spacer(Modifier.height(4.dp))
                // Play reports whether it started; the button offers Stop only
                // while sound is actually playing.
                OutlinedButton(
                    onClick = {
                        playing = if (playing) {
                            RemembranceSound.stop()
                            false
                        } else {
                            // The callback returns the button to Play when RemembranceSound calls
                            // it, and a false return leaves Play showing.
                            RemembranceSound.play(context) { playing = false }
                        }
                    },
                    border = BorderStroke(1.dp, Color(0xFFC9A45C)),
                ) {
                    Text(
                        text = stringResource(
                            if (playing) R.string.rem_stop else R.string.rem_play,
                        ),
                        color = CARD_INK,
                    )
                }
                Text(
                    text = stringResource(R.string.rem_sound_note),
                    color = CARD_SOFT,
                    fontSize = AppType.labelMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = stringResource(R.string.rem_stickers_note),
                    color = CARD_SOFT,
                    fontSize = AppType.labelMedium,
                    textAlign = TextAlign.Center,
                )
                TextButton(onClick = dismiss) {
                    Text(stringResource(R.string.rem_close), color = CARD_INK)
                }
            }
        }
    }
}
