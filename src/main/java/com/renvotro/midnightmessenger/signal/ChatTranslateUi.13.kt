package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.translate.BubbleTranslation
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.launch

/**
 * Wraps a bubble's text as a translated line: the shown text, a faint inline spinner while the
 * translation is pending, and a small globe label that flips between original and translation
 * on tap when the line can flip.
 */
@Composable
fun TranslatedBubble(
    translation: BubbleTranslation,
    color: Color,
    onFlip: () -> Unit,
    content: @Composable (String) -> Unit,
) {
    val reduceMotion = com.renvotro.midnightmessenger.ui.rememberReducedMotion()
    val rotation = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    /** The Y-axis spin: rotate to 90°, swap the line text behind the edge-on moment, unrotate. */
    fun flip() {
        scope.launch {
            // With reduced motion the text swaps at once and the rotation is never touched.
            if (reduceMotion) {
                if (translation.canFlip) onFlip()
                return@launch
            }
            // Starting a new animation on the Animatable cancels one still running, so a repeat
            // tap restarts the spin from flat.
            rotation.snapTo(0f)
            rotation.animateTo(90f, tween(180, easing = FastOutLinearInEasing))
            // The text swaps while the box is edge-on at 90°, so the change is not seen.
            if (translation.canFlip) onFlip()
            // Jumping to -90° and easing back to 0 finishes the spin in the same direction, so the
            // line seems to turn over rather than swing back.
            rotation.snapTo(-90f)
            rotation.animateTo(0f, tween(180, easing = LinearOutSlowInEasing))
        }
    }

    // With reduced motion on, snap the rotation flat in case motion was just switched off.
    LaunchedEffect(reduceMotion) {
        if (reduceMotion) rotation.snapTo(0f)
    }
    // This names the action a tap performs, so it is the opposite of what is shown now.
    val toggledDescription = stringResource(
        if (translation.showingOriginal) R.string.chat_tr_show_translation
        else R.string.chat_tr_show_original,
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.graphicsLayer {
                rotationY = rotation.value
                // Scaling by density keeps the perspective the same across screens; at density 3
                // the distance is 36.
                cameraDistance = 12f * density
            },
        ) { content(translation.shown) }
        Row(
            modifier = if (translation.canFlip) {
                // Tapping the label flips the line.
                Modifier.clickable(onClickLabel = toggledDescription) {
                    flip()
                }
            } else {
                Modifier
            },
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (translation.pending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(10.dp),
                    color = color.copy(alpha = 0.75f),
                    strokeWidth = 1.5.dp,
                )
            }
            // Globe label, plus the flip action when the line can flip.
            val label = buildString {
                append("🌐 ")
                append(lineText(translation.line))
                // The action text is added only when the row is clickable.
                if (translation.canFlip) append(" · ").append(toggledDescription)
            }
            Text(text = label, color = color.copy(alpha = 0.75f), fontSize = AppType.labelMedium)
        }
    }
}
