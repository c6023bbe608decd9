package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

private val ViewerBackground = Color(0xFF0F1620)
private val ViewerText = Color(0xFFE6E8EB)

/* ═══════════════════════════════ FULLSCREEN VIEWER ═══════════════════════════════ */

@Composable
internal fun ChatMediaViewerBox(
    swipeOffset: Animatable<Float, AnimationVector1D>,
    dismissDistancePx: Float,
    closeLabel: String,
    onClose: () -> Unit,
    scope: CoroutineScope,
    dismissEnabled: Boolean,
    zoomedState: MutableState<Boolean>,
    items: List<ChatEntry>,
    pagerState: PagerState,
    context: ChatMediaContext,
    entry: ChatEntry,
    playingState: MutableState<Boolean>,
    chromeVisibleState: MutableState<Boolean>,
) {
    // The backdrop fades out as the page is dragged away, but never below 30 %.
    val dragFade = (1f - swipeOffset.value / (3f * dismissDistancePx)).coerceIn(0.3f, 1f)

    // With dismissDistancePx 200, a 300 px downward drag gives backdrop alpha 1 - 300/600 = 0.5.
    // An upward drag makes the offset negative, so the alpha stays at 1.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ViewerBackground.copy(alpha = dragFade))
            .semantics {
                // This gives screen-reader users a way to close the viewer without a swipe.
                // Returning true reports the action as handled.
                customActions = listOf(CustomAccessibilityAction(closeLabel) {
                    onClose()
                    true
                })
            }
            // Swipe-to-dismiss is re-keyed on the zoom state so a zoomed photo keeps its own gestures.
            .pointerInput(zoomedState.value) {
                // When zoomed, no drag detector is installed, so a zoomed photo keeps its own
                // gestures.
                if (zoomedState.value) return@pointerInput
                detectVerticalDragGestures(
                    onDragEnd = {
                        scope.launch {
                            // A drag past the threshold in either direction closes the viewer.
                            // With dismissDistancePx 200, an offset of -250 also closes it. When
                            // dismiss is disabled, the page always springs back.
                            if (dismissEnabled && abs(swipeOffset.value) > dismissDistancePx) {
                                onClose()
                            } else {
                                swipeOffset.animateTo(0f)
                            }
                        }
                    },
                    onDragCancel = {
                        scope.launch { swipeOffset.animateTo(0f) }
                    },
                ) { change, dragAmount ->
                    change.consume()
                    // Each drag event adds its delta to the current offset.
                    scope.launch { swipeOffset.snapTo(swipeOffset.value + dragAmount) }
                }
            },
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { translationY = swipeOffset.value },
            userScrollEnabled = !zoomedState.value && items.size > 1,
            key = { i ->
                items.getOrNull(i)?.attachment?.id ?: i.toString()
            },
        ) { page ->
            val item = items.getOrNull(page) ?: return@HorizontalPager
            // Entries without an attachment render as an empty page.
            val attachment = item.attachment ?: return@HorizontalPager
            val isCurrent = page == pagerState.currentPage
            if (attachment.isVideo) {
                // One playing flag is shared by every video page, so isCurrent is passed with it.
                ViewerVideoPage(
                    item,
                    isCurrent,
                    playingState.value,
                    chromeVisibleState.value,
                    { playingState.value = !playingState.value },
                    { chromeVisibleState.value = !chromeVisibleState.value },
                )
            } else {
                // Only the current page may change the zoom flag, so a neighbouring page cannot
                // lock or unlock paging.
                ViewerPhotoPage(
                    item,
                    isCurrent,
                    { zoomed -> if (isCurrent) zoomedState.value = zoomed },
                    { chromeVisibleState.value = !chromeVisibleState.value },
                )
            }
        }

        if (chromeVisibleState.value) {
            Text(
                text = "${context.senderName(entry)} \u00b7 ${shortTime(entry.at)}",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .background(ViewerBackground.copy(alpha = 0.72f))
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                color = ViewerText,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
            // currentPage is zero-based, so the first page reads "1 / n". The counter is omitted
            // for a single item.
            ViewerBottom(
                context,
                entry,
                if (items.size > 1) "${pagerState.currentPage + 1} / ${items.size}" else null,
                onClose,
                Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}
