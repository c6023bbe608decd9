package com.renvotro.midnightmessenger.i18n

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvotro.midnightmessenger.i18n.GreetingWall.Greeting
import com.renvotro.midnightmessenger.ui.AppType
import kotlin.math.min

@Composable
private fun Hero(
    modifier: Modifier,
    script: HelloOpening.Script?,
    wordmark: String,
    frame: State<HelloOpening.Frame>,
    morphVisible: Boolean,
    morphLanguage: Greeting,
    cycle: List<Greeting>,
    cycleStep: Long,
    reducedMotion: Boolean,
    plate: Dp,
    onCycle: () -> Unit,
) {
    val ink = MaterialTheme.colorScheme.onBackground
    val density = LocalDensity.current
    // Caps font scaling at 48dp. At font scale 1, 34sp is 34dp and wins. At font scale 2, 34sp
    // would be 68dp, so 48dp wins and becomes 24sp.
    val wordmarkSize = with(density) { min(34.sp.toPx(), 48.dp.toPx()).toSp() }
    // Line height is 1.24 times the greeting size, so 34sp gives 42.16.
    val lineHeightPx = wordmarkSize.value * 1.24f
    // The slot is two greeting lines tall, converted to dp for heightIn. At 34sp that is 84.32sp.
    val frameHeight = with(density) { (lineHeightPx * 2f).sp.toDp() }
    // Remembered so the same source survives recomposition. With indication null, the tap shows no
    // ripple.
    val cycleInteraction = remember { MutableInteractionSource() }
    // Clickable comes before padding, so the 20dp side margins also respond to taps.
    Column(
        modifier
            .clickable(interactionSource = cycleInteraction, indication = null, onClick = onCycle)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(18.dp))
        if (script != null) {
            // The handwritten script, width-capped and held to the plate height.
            HandwrittenName(
                script,
                frame,
                Modifier
                    .widthIn(max = 520.dp)
                    .heightIn(max = plate)
                    .fillMaxWidth(0.92f),
            )
        } else {
            // Without a script the wordmark is set as a serif heading.
            Text(
                text = wordmark,
                modifier = Modifier.semantics { heading() },
                color = ink,
                textAlign = TextAlign.Center,
                style =
                    TextStyle(
                        fontSize = AppType.displayLarge,
                        fontFamily = FontFamily.Serif,
                        lineHeight = 60.sp,
                    ),
            )
        }
        // The greeting slot keeps at least two lines' height whether or not a line is showing.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = frameHeight)
                .padding(top = 6.dp)
                .graphicsLayer { alpha = frame.value.sub.toFloat() },
            contentAlignment = Alignment.Center,
        ) {
            if (morphVisible) {
                AnimatedContent(
                    targetState = morphLanguage,
                    transitionSpec = fun AnimatedContentTransitionScope<Greeting>.(): ContentTransform {
                        // Reduced motion makes the swap instant instead of a 420ms animation.
                        val ms = if (reducedMotion) 0 else 420
                        // The new line rises in from a sixth of its height below. The old line
                        // leaves upward by the same amount.
                        return fadeIn(tween(ms)) + slideInVertically(tween(ms)) { it / 6 } togetherWith
                            fadeOut(tween(ms)) + slideOutVertically(tween(ms)) { -it / 6 }
                    },
                    label = "hello-centred",
                ) { greeting -> GreetingLine(greeting, wordmarkSize) }
            } else {
                val incoming = HelloOpening.cycled(cycle, cycleStep)
                val outgoing = HelloOpening.cycled(cycle, cycleStep - 1L)
                // Step 0 has no previous greeting, so only the incoming line is drawn.
                if (cycleStep > 0L) {
                    // The outgoing line fades and rises out while the incoming one settles in.
                    GreetingLine(
                        outgoing,
                        wordmarkSize,
                        Modifier.graphicsLayer {
                            // State read inside graphicsLayer, so fade changes update the layer
                            // without recomposing. Both lines use the same eased value, so their
                            // alphas always sum to 1.
                            val eased = eased(frame.value.fade)
                            alpha = 1f - eased
                            translationY = -eased * 14.dp.toPx()
                        },
                        true,
                    )
                }
                // Drawn after the outgoing line, so it sits on top in the Box.
                GreetingLine(
                    incoming,
                    wordmarkSize,
                    Modifier.graphicsLayer {
                        // At step 0 the line shows fully opaque with no offset. Otherwise it rises
                        // from 14dp below to rest.
                        val eased = if (cycleStep > 0L) eased(frame.value.fade) else 1f
                        alpha = eased
                        translationY = (1f - eased) * 14.dp.toPx()
                    },
                )
            }
        }
        Spacer(Modifier.height(6.dp))
    }
}
