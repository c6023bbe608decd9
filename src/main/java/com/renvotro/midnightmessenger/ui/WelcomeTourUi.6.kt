package com.renvotro.midnightmessenger.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.launch

// Full-screen welcome tour: remembered state, auto-advance, the tour dialog and the
// confirmation shown before leaving the app for the learn-more link.
@Composable
fun WelcomeTourViewer(
    onClose: () -> Unit,
    startIndex: Int = 0,
    preview: Boolean = false,
    slidesOverride: List<WelcomeTour.Slide>? = null,
    startPaused: Boolean = false,
    content: WelcomeTour? = null,
    onSeen: ((Int) -> Unit)? = null,
    news: Boolean = false,
) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val reduceMotion = rememberReducedMotion()
    val resolvedTour = remember(content) { content ?: WelcomeTour.load(ctx) }
    val slides = remember(resolvedTour, slidesOverride) { slidesOverride ?: resolvedTour.androidTourSlides() }
    // Not keyed, so a later change in slides does not recompute the starting index.
    val index = remember { mutableIntStateOf(WelcomeTourPolicy.startIndex(startIndex, slides.size)) }
    val progress = remember { mutableFloatStateOf(0f) }
    val pauseRequested = remember { mutableStateOf(startPaused) }
    val showExternal = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    val swipe = remember { Animatable(0f) }
    // With reduced motion the card starts fully visible and no enter animation runs.
    val enter = remember { Animatable(if (reduceMotion) 1f else 0f) }
    val closing = remember { mutableStateOf(false) }

    // closing is set first so the auto-advance loop stops during the exit animation. onClose runs
    // only after the fade finishes, or at once with reduced motion.
    fun close() {
        scope.launch {
            closing.value = true
            if (!reduceMotion) enter.animateTo(0f, animationSpec = tween(180))
            onClose()
        }
    }

    // Advancing past the last slide closes the tour instead of wrapping. Any error note belongs to
    // the old slide and is cleared.
    fun next() {
        note.value = null
        if (index.intValue < slides.lastIndex) {
            index.intValue += 1
            progress.floatValue = 0f
        } else {
            close()
        }
    }

    // Runs once per entry into composition. A preview never records the tour as seen. A supplied
    // onSeen replaces the store write.
    LaunchedEffect(Unit) {
        if (!preview) {
            val seen = onSeen
            if (seen != null) seen(resolvedTour.version) else WelcomeTourStore.markSeen(ctx, resolvedTour.version)
        }
        if (reduceMotion) return@LaunchedEffect
        enter.animateTo(1f, animationSpec = tween(240))
    }

    // Starts at the initial index, so opening the tour gives no haptic. Only later index changes
    // do.
    val lastIndex = remember { mutableIntStateOf(index.intValue) }

    LaunchedEffect(index.intValue) {
        if (index.intValue != lastIndex.intValue) AppHaptics.perform(view, AppHaptic.SELECT)
        lastIndex.intValue = index.intValue
    }

    // Empty slides or an out-of-range index close the tour and render nothing. Returning here
    // keeps the effects and dialog below from running without a slide.
    val slide = slides.getOrNull(index.intValue) ?: run {
        LaunchedEffect(Unit) { onClose() }
        return
    }

    // Auto-advance stops while the user paused, the leave dialog is open or the tour is closing.
    val paused = pauseRequested.value || showExternal.value || closing.value
    val autoplay = WelcomeTourPolicy.autoAdvances(news, reduceMotion)
    // Keyed on slide and pause state. Pausing cancels the loop without resetting progress, so
    // resuming continues from the same fraction. A new slide restarts the loop after next() has
    // zeroed progress.
    LaunchedEffect(slide.id, paused) {
        // Without auto-advance the bar shows the slide as complete and no timer runs.
        if (!autoplay) {
            progress.floatValue = 1f
            return@LaunchedEffect
        }
        if (paused) return@LaunchedEffect
        // The first frame time is the baseline, so the first increment is one frame's delta rather
        // than the whole clock value.
        var previousFrame = withFrameMillis { it }
        while (true) {
            if (progress.floatValue >= 1f) {
                // On the last slide the bar stops full and the tour stays open. Only the buttons
                // or a dismiss close it.
                if (index.intValue < slides.lastIndex) {
                    next()
                } else {
                    progress.floatValue = 1f
                }
                return@LaunchedEffect
            }
            withFrameMillis { frame ->
                progress.floatValue += (frame - previousFrame) / 6500f
                previousFrame = frame
            }
        }
    }

    // Screen-reader description of the tour and the current slide.
    val tourDescription = stringResource(
        R.string.tour_viewer_description,
        index.intValue + 1,
        slides.size,
        slide.title,
    )
    val position = stringResource(R.string.tour_card_progress, index.intValue + 1, slides.size)
    // Read here because onClick lambdas are not composable and cannot call stringResource. It
    // becomes the note when no app can open the link.
    val closeLabel = stringResource(R.string.you_no_browser)

    // A preview leaves the secure flag to the hosting window.
    val dialogPolicy = appSecurePolicy().takeUnless { preview } ?: SecureFlagPolicy.Inherit
    // Back and other dismiss requests go through close() so they animate out. Outside taps are
    // ignored.
    Dialog(
        onDismissRequest = ::close,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            securePolicy = dialogPolicy,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                .semantics { contentDescription = tourDescription },
            contentAlignment = Alignment.Center,
        ) {

        // With platform default width off, the card fills the window and insets keep content clear
        // of the system bars and keyboard.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .windowInsetsPadding(
                    WindowInsets.statusBars
                        .union(WindowInsets.navigationBars)
                        .union(WindowInsets.ime)
                )
                .alpha(enter.value)
                .graphicsLayer { translationX = swipe.value },
            shape = MaterialTheme.shapes.medium,
            elevation = CardDefaults.cardElevation(defaultElevation = 16.dp),
        ) {
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp, start = 24.dp, end = 24.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.tour_title),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "${index.intValue + 1} / ${slides.size}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Overall progress counts finished slides plus the current fraction. Slide 2 of 4
                // half done gives (1 + 0.5) / 4 = 0.375.
                LinearProgressIndicator(
                    progress = { ((index.intValue + progress.floatValue) / slides.size).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    position,
                    modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 8.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    SlideContent(
                        slide = slide,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(horizontal = 24.dp, vertical = 8.dp),
                        paused = pauseRequested,
                        reduceMotion = reduceMotion,
                        onLearnMore = { showExternal.value = true },
                    )
                    note.value?.let {
                        Text(
                            it,
                            modifier = Modifier.padding(horizontal = 24.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // With auto-advance this toggles pause. Without it, it skips to the next
                    // slide.
                    TextButton(
                        onClick = {
                            if (autoplay) pauseRequested.value = !pauseRequested.value else next()
                        },
                    ) {
                        Text(
                            if (autoplay && !pauseRequested.value) stringResource(R.string.tour_pause) else stringResource(R.string.tour_skip),
                        )
                    }
                    // Moving on always clears a user pause, so the next slide auto-advances.
                    Button(
                        onClick = {
                            pauseRequested.value = false
                            next()
                        },
                    ) {
                        Text(
                            if (index.intValue == slides.lastIndex) stringResource(R.string.tour_get_started) else stringResource(R.string.tour_next),
                        )
                    }
                }
            }
        }
        } // root Box
    }

    // The learn-more link opens in the browser only after a confirmation.
    if (showExternal.value) {
        val learnMoreUrl = resolvedTour.learnMoreUrl
        AppAlertDialog(
            onDismissRequest = { showExternal.value = false },
            title = { Text(stringResource(R.string.you_leaving_title)) },
            text = {
                // Only the host is shown, not the full URL.
                val host = learnMoreUrl?.let { DeveloperInfo.hostOf(it) } ?: stringResource(R.string.tour_the_website)
                Text(stringResource(R.string.you_leaving_body, host))
            },
            confirmButton = {
                TextButton(
                    enabled = learnMoreUrl != null,
                    onClick = {
                        showExternal.value = false
                        if (learnMoreUrl != null) {
                            // The confirmation closes before launching. If no activity handles the
                            // URL, the failure appears as a note under the slide.
                            try {
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(learnMoreUrl)))
                            } catch (e: ActivityNotFoundException) {
                                note.value = closeLabel
                            }
                        }
                    },
                ) { Text(stringResource(R.string.you_leaving_open)) }
            },
            dismissButton = {
                TextButton(onClick = { showExternal.value = false }) {
                    Text(stringResource(R.string.you_no_browser))
                }
            },
        )
    }
}
