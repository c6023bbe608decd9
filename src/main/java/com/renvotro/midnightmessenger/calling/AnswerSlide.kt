package com.renvotro.midnightmessenger.calling

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.LocalAppearancePreferences
import com.renvotro.midnightmessenger.ui.largeText
import com.renvotro.midnightmessenger.ui.rememberAppHaptic
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlin.math.roundToInt

/**
 * The incoming-call "slide up to answer" maths. The handle is dragged up; letting go answers
 * only once it has been dragged far enough.
 */
object AnswerSlide {

    /** How far the handle can travel above its resting place. */
    const val MAX_LIFT = 140f

    /** The travel at which letting go answers the call. */
    const val ANSWER_LIFT = 96f

    /**
     * The lift the handle is drawn at. Clamped to the travel the handle has. With Reduce Motion on,
     * the handle is simply left where it is.
     */
    fun shown(lift: Float, reduceMotion: Boolean): Float =
        if (reduceMotion) 0f else lift.coerceIn(0f, MAX_LIFT)

    /** Whether letting go at [lift] should answer the call. */
    fun answers(lift: Float): Boolean = lift >= ANSWER_LIFT

    /** Whether the handle has just now crossed the answering line. */
    fun crossed(before: Float, after: Float): Boolean =
        before < ANSWER_LIFT && after >= ANSWER_LIFT
}

@Composable
internal fun AnswerHandle(
    label: String,
    hint: String,
    description: String,
    icon: ImageVector,
    container: Color,
    onAnswer: () -> Unit,
) {
    val haptic = rememberAppHaptic()
    // Reduced motion applies if either the system setting or the app preference asks for it.
    val reduced = rememberReducedMotion() ||
            LocalAppearancePreferences.current.reduceMotion
    val density = LocalDensity.current
    // Upward travel of the handle in dp; the handle is offset from where it sits.
    var track by remember { mutableFloatStateOf(0f) }
    // Any change to the target is animated, so a reset of track to 0 glides back rather than
    // jumping.
    val travel by animateFloatAsState(AnswerSlide.shown(track, reduced), label = "answer-lift")
    Column(
        modifier = Modifier.widthIn(min = 72.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The hint is optional guidance, not sole label. Keep the durable action
        // name in the clickable button itself so the accessibility-large system
        // font path below can remove this secondary text without losing meaning.
        if (!largeText()) {
            Text(
                text = hint, color = CALL_MUTED, fontSize = AppType.labelMedium,
                textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
        }
        // The lambda form of offset reads travel during placement, and the negative y lifts the
        // handle upward by travel dp converted to pixels.
        Box(
            modifier = Modifier
                .offset { IntOffset(0, -density.run { travel.dp.toPx() }.roundToInt()) }
                .size(72.dp)
                .clip(CircleShape)
                .background(container)
                .pointerInput(Unit) {
                    // On release the answer decision is read from track before it is zeroed, so
                    // the handle always springs back and onAnswer runs at most once per drag. A
                    // cancelled drag only resets. Drag deltas arrive in pixels and are divided by
                    // density to keep track in dp: an upward move of 30 px at density 3 gives
                    // dragY = -30 and adds 10 dp.
                    detectVerticalDragGestures(
                        onDragEnd = {
                            val answers = AnswerSlide.answers(track)
                            track = 0f
                            if (answers) onAnswer()
                        },
                        onDragCancel = { track = 0f },
                        onVerticalDrag = { change, dragY ->
                            change.consume()
                            val was = track
                            // Up is negative; travel never drops below rest.
                            track = (track - dragY / density.density)
                                .coerceAtLeast(0f)
                            if (AnswerSlide.crossed(was, track)) {
                                // The haptic depends on the change from was to track, not on every
                                // drag event.
                                haptic(AppHaptic.SELECT)
                            }
                        },
                    )
                }
                // Tapping the handle answers as well as sliding it.
                .clickable(onClickLabel = label, role = Role.Button, onClick = onAnswer)
                .semantics { contentDescription = description },
            contentAlignment = Alignment.Center,
        ) {
            // The icon stays silent because the Box semantics already supplies the description.
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(32.dp), tint = Color.White)
        }
        // When hidden, the label is still announced as the click label.
        if (!largeText()) {
            Text(
                text = label, color = CALL_INK, fontSize = AppType.labelMedium,
                textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
            )
        }
    }
}
