package com.renvotro.midnightmessenger.i18n

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

@Composable
private fun GreetingLine(
    greeting: GreetingWall.Greeting,
    size: TextUnit,
    modifier: Modifier = Modifier,
    decorative: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    val direction = if (greeting.rightToLeft) LayoutDirection.Rtl else LayoutDirection.Ltr
    // The layout direction is set so the centred, ellipsised text lays out in the greeting's own
    // direction.
    CompositionLocalProvider(LocalLayoutDirection provides direction) {
        Text(
            text = greeting.text.inLanguage(greeting.tag),
            modifier = modifier
                .fillMaxWidth()
                .then(if (decorative) Modifier.clearAndSetSemantics { } else Modifier),
            color = colors.secondary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                fontSize = size,
                fontStyle = FontStyle.Italic,
                fontFamily = FontFamily.Serif,
                textAlign = TextAlign.Center,
                textDirection = if (greeting.rightToLeft) TextDirection.Rtl else TextDirection.Ltr,
                lineHeight = size * 1.24f,
            ),
        )
    }
}

/**
 * Tags the whole text with the locale of [tag] so it is shaped for that language.
 */
private fun String.inLanguage(tag: String): AnnotatedString = AnnotatedString(
    text = this,
    spanStyles = listOf(AnnotatedString.Range(SpanStyle(localeList = LocaleList(Locale(tag))), 0, length)),
)

/**
 * The fraction is clamped before easing, so values outside 0..1 stay at the ends.
 */
private fun eased(fraction: Double): Float =
    FastOutSlowInEasing.transform(fraction.toFloat().coerceIn(0f, 1f))

/**
 * The name as ink rather than as a typeface.
 *
 * Each stroke is drawn up to its reveal fraction; while a stroke is still being written,
 * a glow marks the pen tip at its end.
 */
@Composable
private fun HandwrittenName(script: HelloOpening.Script, frame: State<HelloOpening.Frame>, modifier: Modifier) {
    val ink = MaterialTheme.colorScheme.onBackground
    val lamp = Color(0xFF3F7F7A)
    // Width and height must be positive because aspectRatio rejects a ratio of zero or less.
    val (minX, minY, width, height) = script.viewBox
    Canvas(
        modifier = modifier
            .aspectRatio(width / height)
            .semantics {
                contentDescription = script.text
                heading()
            },
    ) {
        // Fits the view box inside the canvas and centres it on the spare axis. A 300×100 canvas
        // with a 150×100 box at origin gives scale 1, ox 75, oy 0.
        val scale = min(size.width / width, size.height / height)
        val ox = (size.width - width * scale) / 2f - minX * scale
        val oy = (size.height - height * scale) / 2f - minY * scale
        // Holds one fraction per stroke, indexed like script.strokes, so it needs at least as many
        // entries.
        val reveal = HelloOpening.reveal(script, frame.value.draw)
        val stroke = Stroke(
            width = max(script.strokeWidth * scale, 2.dp.toPx()),
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        var penTip: Offset? = null
        script.strokes.forEachIndexed { index, ink2 ->
            val local = reveal[index].toFloat()
            if (local <= 0f) return@forEachIndexed // not yet written: not a hairline
            val path = ink2.toPath(scale, ox, oy)
            // Finished strokes are drawn whole, which skips measuring the path.
            if (local >= 1f) {
                drawPath(path, ink, style = stroke)
                return@forEachIndexed
            }
            val measure = PathMeasure().apply { setPath(path, false) }
            val written = Path()
            // Copies the first local fraction of the stroke's length, starting with a move-to so
            // the partial path begins at the stroke's own start.
            measure.getSegment(0f, measure.length * local, written, true)
            drawPath(written, ink, style = stroke)
            // Only partly written strokes set the tip. If several are partial at once, the last
            // one drawn wins.
            penTip = measure.getPosition(measure.length * local)
        }
        penTip?.takeIf { it.isSpecified }?.let { tip ->
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(lamp.copy(alpha = 0.55f), Color.Transparent),
                    radius = stroke.width * 3f,
                    center = tip,
                ),
                radius = stroke.width * 3f,
                center = tip,
            )
            drawCircle(lamp, radius = stroke.width * 0.75f, center = tip)
        }
    }
}
