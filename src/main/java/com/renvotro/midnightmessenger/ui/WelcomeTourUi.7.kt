package com.renvotro.midnightmessenger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The tour viewer's content: the slide card with its gestures, the progress bars, the author
 *  header with pause note and close control, and the illustration label. */
@Composable
private fun WelcomeTourViewerContent(
    scope: CoroutineScope,
    reduceMotion: Boolean,
    enter: Animatable<Float, AnimationVector1D>,
    onClose: () -> Unit,
    dragY: Animatable<Float, AnimationVector1D>,
    visible: MutableState<Boolean>,
    slide: WelcomeTour.Slide,
    screenReader: Boolean,
    slides: List<WelcomeTour.Slide>,
    slideDescription: String,
    paused: MutableState<Boolean>,
    interacted: MutableState<Boolean>,
    slideIndex: MutableIntState,
    slideProgressState: MutableFloatState,
    tour: WelcomeTour,
    isReplay: Boolean,
    revealState: MutableState<Boolean>,
    progressDescription: String,
    autoAdvance: Boolean,
) {
    // Every exit path shares this: back, the close button, a tap or swipe past the last slide, and
    // a long pull down.
    fun close() = closeViewer(scope, visible, reduceMotion, enter, onClose)

    BackHandler { close() }
    val appear = enter.value
    // The scrim fades as the card is pulled down and while the viewer enters. For example, dragY
    // 600 with appear 1 gives alpha 0.5. The clamp keeps an upward pull, where dragY is negative,
    // from pushing alpha above 1.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = ((1f - dragY.value / 1200f) * appear).coerceIn(0f, 1f)))
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Only a downward pull moves and shrinks the card. An upward drag still
                    // changes dragY but leaves the card in place.
                    val pull = dragY.value.coerceAtLeast(0f)
                    translationY = pull
                    // At appear 0 the card starts at 0.94 scale and reaches 1.0 at appear 1. A 300
                    // px pull then multiplies that by 0.9.
                    val scale = (0.06f * appear + 0.94f) * (1f - pull / 3000f)
                    scaleX = scale
                    scaleY = scale
                    alpha = appear
                }
                .clip(RoundedCornerShape(if (dragY.value > 1f) 24.dp else 0.dp))
                .background(TOUR_NIGHT)
                .pointerInput(slide.id) {
                    // Press and hold pauses; a tap on the left third goes back, elsewhere forward.
                    detectTapGestures(
                        onPress = {
                            if (!screenReader) {
                                // Holding pauses only for the length of the press. It is skipped
                                // while a screen reader is on, so its gestures never pause the
                                // tour.
                                paused.value = true
                                tryAwaitRelease()
                                paused.value = false
                            }
                        },
                        onTap = { offset ->
                            interacted.value = true
                            val current = slideIndex.intValue
                            if (offset.x < size.width / 3f) {
                                // A back tap on the first slide is ignored. Progress resets only
                                // when the index actually changes.
                                if (current > 0) {
                                    slideIndex.intValue = current - 1
                                    slideProgressState.floatValue = 0f
                                }
                            } else if (current < slides.lastIndex) {
                                slideIndex.intValue = current + 1
                                slideProgressState.floatValue = 0f
                            } else {
                                // A forward tap past the last slide ends the tour.
                                close()
                            }
                        }
                    )
                }
                .pointerInput(Unit) {
                    // A horizontal swipe moves one slide in its direction.
                    var total = 0f
                    // Only the sign of the summed drag matters, so any length of swipe moves one
                    // slide. The sum is reset at each drag start so swipes never add up. A net
                    // drag of zero changes nothing.
                    detectHorizontalDragGestures(
                        onDragStart = { total = 0f },
                        onHorizontalDrag = { _, amount -> total += amount },
                        onDragEnd = {
                            interacted.value = true
                            val current = slideIndex.intValue
                            if (total < 0f) {
                                // A left swipe on the last slide closes the viewer, the same as a
                                // forward tap.
                                if (current < slides.lastIndex) {
                                    slideIndex.intValue = current + 1
                                    slideProgressState.floatValue = 0f
                                } else {
                                    close()
                                }
                            } else if (total > 0f && current > 0) {
                                // A right swipe on the first slide does nothing; it never closes.
                                slideIndex.intValue = current - 1
                                slideProgressState.floatValue = 0f
                            }
                        }
                    )
                }
                .pointerInput(Unit) {
                    // Pulling the card down dismisses the viewer.
                    detectVerticalDragGestures(
                        onVerticalDrag = { _, amount ->
                            scope.launch { dragY.snapTo(dragY.value + amount) }
                        },
                        onDragEnd = {
                            if (dragY.value > size.height / 4f) {
                                // Dismissal needs a pull past a quarter of the card height, for
                                // example 500 px on a 2000 px card.
                                close()
                            } else {
                                // A shorter pull springs the card back, so the scrim and scale
                                // recover too.
                                scope.launch { dragY.animateTo(0f) }
                            }
                        }
                    )
                }
                .semantics { contentDescription = slideDescription }
        ) {
            AnimatedContent(
                targetState = currentSlideIndex(slideIndex),
                modifier = Modifier.fillMaxSize(),
                transitionSpec = {
                    if (reduceMotion) {
                        // Zero-length tweens swap slides instantly when motion is reduced.
                        fadeIn(tween(0)) togetherWith fadeOut(tween(0))
                    } else {
                        // Direction comes from the index change. Forward slides enter from a fifth
                        // of the width on the right and leave a sixth to the left; going back
                        // mirrors this.
                        val forward = targetState > initialState
                        (fadeIn(tween(360)) +
                            slideInHorizontally(tween(420)) { if (forward) it / 5 else -it / 5 } +
                            scaleIn(tween(420), initialScale = 0.96f)) togetherWith
                            (fadeOut(tween(220)) +
                                slideOutHorizontally(tween(320)) { if (forward) -it / 6 else it / 6 })
                    }
                },
                label = "tour-card"
            ) { index ->
                TourSlideCard(
                    slides, reduceMotion, tour, isReplay, scope, enter, onClose,
                    interacted, visible, revealState, index
                )
            }
        }

        // The header fades in with the viewer's entry.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.5f), Color.Transparent)))
                .statusBarsPadding()
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .alpha(appear)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = progressDescription },
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Each slide gets one bar, so the bar count always matches slides.size.
                slides.forEachIndexed { i, _ ->
                    LinearProgressIndicator(
                        progress = { slideProgress(i, slideIndex, slideProgressState) },
                        modifier = Modifier
                            .weight(1f)
                            .height(3.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        color = Color.White,
                        trackColor = Color.White.copy(alpha = 0.3f),
                        drawStopIndicator = {}
                    )
                }
            }
            Row(
                Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TourShieldAvatar(34)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            tour.authorName,
                            color = Color.White,
                            fontSize = AppType.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                        Spacer(Modifier.width(4.dp))
                        Icon(
                            Icons.Default.Verified,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = TOUR_CYAN
                        )
                    }
                    // The index is zero-based, so the third of five slides shows as 3 of 5.
                    Text(
                        stringResource(
                            R.string.tour_author_line,
                            tourAuthorLabel(tour),
                            currentSlideIndex(slideIndex) + 1,
                            slides.size
                        ),
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = AppType.labelMedium
                    )
                }
                // The paused note appears only when auto-advance is running, since otherwise
                // pausing has no effect. It is hidden under a screen reader, where holding never
                // pauses.
                if (autoAdvance && isUpdatePaused(paused) && !screenReader) {
                    Text(
                        stringResource(R.string.upd_paused),
                        modifier = Modifier.padding(end = 6.dp),
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = AppType.labelMedium
                    )
                }
                IconButton(onClick = ::close) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = stringResource(R.string.cd_dismiss),
                        tint = Color.White
                    )
                }
            }
            // Slides without a compare value are marked as illustrations.
            if (slide.compare == null) {
                Text(
                    stringResource(R.string.label_illustration),
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(end = 8.dp),
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = AppType.labelMedium
                )
            }
        }
    }
}
