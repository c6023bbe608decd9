package com.renvotro.midnightmessenger.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun AnimatedContentScope.tourSlideContent(
    slides: List<WelcomeTour.Slide>,
    active: Boolean,
    tour: WelcomeTour,
    preview: Boolean,
    scope: CoroutineScope,
    animatable: Animatable<Float, AnimationVector1D>,
    onAction: () -> Unit,
    noteState: MutableState<String>,
    linkState: MutableState<String?>,
    visibleState: MutableState<Boolean>,
    i: Int,
) {
    // Clamps a stale index to the last slide. Slides must not be empty, since coerceIn(0, -1)
    // throws.
    val slide = slides[i.coerceIn(0, slides.lastIndex)]
    Box(Modifier.fillMaxSize()) {
        TourArt(slide.art, TOUR_CYAN, active, slide.id, Modifier.fillMaxSize())
        val cardModifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, TOUR_NIGHT.copy(alpha = 0.92f), TOUR_NIGHT),
                )
            )
            .navigationBarsPadding()
            .padding(start = 22.dp, top = 40.dp, end = 22.dp, bottom = 22.dp)
        val neutralize = remember { { target: String -> androidCanOpen(target) } }
        // Keeps the tapped link and, outside the preview, hands off to the tour's action.
        val openLink: (String) -> Unit = remember(preview, scope, active, animatable, onAction) {
            { target: String ->
                linkState.value = target
                if (!preview) {
                    scope.launch {
                        // Resets progress to 0 before running the action, but only on the active
                        // slide.
                        if (active) animatable.snapTo(0f)
                        onAction()
                    }
                }
            }
        }
        val onShowLeavingNote = remember(preview) {
            {
                if (preview) {
                    // In preview the note is never made visible; only its text changes.
                    setNoteText(noteState, "Preview: this would show the leaving note.")
                } else {
                    setNoteVisible(visibleState, true)
                }
            }
        }
        TourCardText(
            slide,
            tour,
            active,
            cardModifier,
            neutralize,
            openLink,
            onShowLeavingNote,
            noteText(noteState),
        )
    }
}

private fun artAlpha(i: Int, index: MutableIntState, progressState: MutableFloatState): Float =
    when {
        // Slides already passed keep full art, the current one fades in with progress clamped to
        // 0..1, and later ones stay hidden.
        i < currentIndex(index) -> 1f
        i == currentIndex(index) -> progress(progressState).coerceIn(0f, 1f)
        else -> 0f
    }

private fun onOpenLink(
    url: String?,
    context: Context,
    fallbackText: String,
    visibleState: MutableState<Boolean>,
    noteState: MutableState<String>,
) {
    // The note is hidden even when url is null or rejected by safeUrl, in which case nothing
    // opens.
    setNoteVisible(visibleState, false)
    url?.let { target ->
        DeveloperInfo.safeUrl(target)?.let { safe ->
            try {
                // NEW_TASK lets this start from a Context that is not an Activity.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(safe))
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: ActivityNotFoundException) {
                // Shown in place of the page when no app can handle the link.
                setNoteText(noteState, fallbackText)
            }
        }
    }
}

@Composable
private fun rememberArrival(
    key: Any?,
    delayMs: Int,
    reduced: Boolean,
): Float {
    // Starts at 1 under reduced motion so the first frame is already fully arrived. A new key
    // makes a fresh Animatable at that start value.
    val animatable = remember(key) { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(key, reduced) {
        // Reduced motion snaps to 1 with no delay. Otherwise it waits delayMs, then eases to 1
        // over 420 ms. The effect restarts if reduced changes mid-animation.
        if (reduced) animatable.snapTo(1f) else {
            delay(delayMs.toLong())
            animatable.animateTo(1f, tween(420))
        }
    }
    return animatable.value
}
