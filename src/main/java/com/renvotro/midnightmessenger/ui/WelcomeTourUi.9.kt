package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvotro.midnightmessenger.R

/**
 * Text column of one tour slide: an optional tag, the title, an optional compare table, the
 * body, one call to action and an optional note. Each part fades and rises in on a staggered
 * delay.
 */
@Composable
private fun TourCardText(
    slide: WelcomeTour.Slide,
    tour: WelcomeTour,
    reduced: Boolean,
    modifier: Modifier,
    canTry: (String) -> Boolean,
    onTry: (String) -> Unit,
    onLearnMore: () -> Unit,
    note: String?,
) {
    // Three stagger steps, 140 apart: the tag and title share the first, the compare table and
    // body the second, and the button the third.
    val tagArrival = rememberArrival(slide.id, 80, reduced)
    val statementArrival = rememberArrival(slide.id, 220, reduced)
    val actionArrival = rememberArrival(slide.id, 360, reduced)

    // Progress 0 leaves a part invisible and 28 px low, 0.5 gives half alpha and 14 px, and 1 puts
    // it fully shown in place.
    fun Modifier.rise(progress: Float): Modifier =
        graphicsLayer {
            alpha = progress
            translationY = (1f - progress) * 28f
        }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        slide.tag?.let { tag ->
            Text(
                text = tag,
                modifier =
                    Modifier
                        .rise(tagArrival)
                        .background(TOUR_CYAN, RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                color = TOUR_NIGHT,
                fontSize = AppType.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The title uses the tag's arrival, so it appears in the first step even on slides with no
        // tag.
        Text(
            text = slide.title,
            modifier = Modifier.rise(tagArrival),
            color = Color.White,
            // A smaller headline when the slide carries a compare table.
            fontSize = if (slide.compare != null) AppType.headlineSmall else AppType.headlineMedium,
            fontWeight = FontWeight.Bold,
            lineHeight = 34.sp,
        )
        slide.compare?.let { table ->
            TourCompareTable(table, slide.id, reduced, Modifier.rise(statementArrival))
        }
        // The body is capped at 200 dp high, so a long body cannot push the button down past that.
        Text(
            text = slide.body,
            modifier = Modifier.heightIn(max = 200.dp).rise(statementArrival),
            color = Color.White.copy(alpha = 0.88f),
            fontSize = AppType.bodyLarge,
            lineHeight = 22.sp,
        )

        // Two mutually exclusive calls to action: "Learn more" when the slide links and the
        // tour has a URL, otherwise "Try it" when its target is available. An unavailable
        // "Try it" is omitted.
        val tryIt = slide.tryIt?.takeIf { canTry(it.target) }
        // Learn more takes precedence, so a slide that links never shows Try it, even when canTry
        // allows it.
        val showLearnMore = slide.link && tour.learnMoreUrl != null
        when {
            showLearnMore ->
                Button(
                    onClick = onLearnMore,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).rise(actionArrival),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = TOUR_CYAN,
                            contentColor = TOUR_NIGHT,
                        ),
                ) {
                    Text(
                        stringResource(
                            R.string.tour_learn_more,
                            DeveloperInfo.hostOf(tour.learnMoreUrl),
                        ),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            tryIt != null -> {
                val cta = tryIt
                // The click lambda is remembered per cta and onTry, so it is rebuilt only when
                // either changes.
                OutlinedButton(
                    onClick = remember(cta, onTry) { { onTry(cta.target) } },
                    modifier = Modifier.heightIn(min = 48.dp).rise(actionArrival),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.6f)),
                ) {
                    Text(
                        stringResource(R.string.tour_try_it, cta.label),
                        color = Color.White,
                    )
                }
            }
        }

        // The note has no rise modifier, so it shows at once rather than in a stagger step.
        note?.let {
            Text(
                text = it,
                color = Color.White.copy(alpha = 0.85f),
                fontSize = AppType.labelMedium,
                textAlign = TextAlign.Start,
            )
        }
    }
}

/** Visual marker for a compare cell value: yes → a check, no → a dash, else the text. */
fun tourCompareMark(value: String): String =
    when (value.lowercase()) {
        "yes" -> "✓"
        "no" -> "—"
        else -> value
    }
