package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.CherAmi

/**
 * Host identity presentation: the name with its community beside it in the secondary
 * tone, a small chip carrying the AI disclosure, and the spoken labels for both.
 *
 * Splitting a display name into name and community lives in [HostNameParts]; this file
 * is presentation only.
 */

/** Marks where the host's name sits inside a text; see [aroundName]. */
const val HOST_NAME_MARK = "\uE000"

// Unicode directional isolate marks that may wrap the name mark.
private val ISOLATE_START = '\u2068'.toString()
private val ISOLATE_END = '\u2069'.toString()

/** The AI-disclosure chip: a small brass stamp with the AI tag. */
@Composable
fun HostAiChip(style: TextStyle) {
    val colors = CherAmi.colors
    Surface(
        shape = RoundedCornerShape(50),
        color = colors.brass,
    ) {
        Text(
            stringResource(R.string.cami_ai_tag),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
            color = colors.background,
            softWrap = false,
            maxLines = 1,
            style = style.copy(fontWeight = FontWeight.Bold),
        )
    }
}

/**
 * One line for a host: optional [lead], the name in [color], the community and the
 * AI chip, then an optional [tail], all context in [secondary]. When the row doesn't
 * fit, [wrap] decides what moves to a second line below.
 */
@Composable
fun HostNameLine(
    displayName: String,
    style: TextStyle,
    color: Color,
    secondary: Color,
    modifier: Modifier = Modifier,
    wrap: HostNameWrap = HostNameWrap.COMMUNITY_BELOW,
    /** Plain-text context ahead of the whole label. Default "" renders nothing. */
    lead: String = "",
    /** Plain-text context after the chip. Default "" renders nothing. */
    tail: String = "",
    nameWeight: androidx.compose.ui.text.font.FontWeight =
        androidx.compose.ui.text.font.FontWeight.SemiBold,
) {
    val parts = HostNameParts.split(displayName)
    val community = parts.community
    val gap = 6.dp
    val tailBelow = tail.trim()
    // Only these values shape measuring, so the policy is rebuilt when one changes; the name can
    // change without a rebuild because its width is read on each pass.
    val policy = remember(lead, community, tail, wrap, tailBelow) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                // With unbounded width the cap becomes Int.MAX_VALUE, so the row always counts as
                // fitting.
                val cap = if (constraints.hasBoundedWidth) constraints.maxWidth else Int.MAX_VALUE
                val gapPx = gap.roundToPx()
                // Slots: 0 lead, 1 name, 2 community, 3 chip, 4 tail, 5 second line.
                val leadW = if (lead.isEmpty()) 0 else measurables[0].maxIntrinsicWidth(Int.MAX_VALUE)
                val nameW = measurables[1].maxIntrinsicWidth(Int.MAX_VALUE)
                val communityW = if (community == null) 0 else measurables[2].maxIntrinsicWidth(Int.MAX_VALUE)
                val chipW = measurables[3].maxIntrinsicWidth(Int.MAX_VALUE)
                val tailW = if (tail.isEmpty()) 0 else measurables[4].maxIntrinsicWidth(Int.MAX_VALUE)
                // Fits when every inline piece plus the one gap is within the cap. Example: name
                // 120 + community 80 + gap 12 + chip 40 = 252 fits a cap of 300, but a 60-pixel
                // tail pushes it to 312 and wraps.
                val inline = nameW + leadW + communityW + gapPx + chipW + (if (tailW > 0) tailW else 0) <= cap
                val belowConstraints = Constraints(maxWidth = cap)
                // The chip is measured without limits, so it never shrinks; the name gives up
                // width first.
                val chipM = measurables[3].measure(Constraints())

                // Wrapping happens only when something can move below. With neither a community
                // nor a tail, an overflowing row falls through to the single-line path and the
                // name is squeezed instead.
                if (!inline && (community != null || tail.isNotEmpty())) {
                    val leadM = if (lead.isEmpty()) null else measurables[0].measure(Constraints())
                    // The name gets whatever the lead, gap, chip and any tail kept on the row leave.
                    // Clamping at zero keeps Constraints from receiving a negative maximum.
                    val rowTailW = if (wrap == HostNameWrap.COMMUNITY_BELOW) tailW else 0
                    val nameM =
                        measurables[1].measure(
                            Constraints(maxWidth = (cap - leadW - gapPx - chipM.width - rowTailW).coerceAtLeast(0))
                        )
                    // With the tail going below, the community stays on the row in what width remains.
                    val communityM =
                        if (wrap == HostNameWrap.TAIL_BELOW && community != null) {
                            // The community gets only the width left after the measured name, and
                            // ellipsizes inside it.
                            measurables[2].measure(
                                Constraints(
                                    maxWidth = (cap - (leadM?.width ?: 0) - nameM.width - gapPx - chipM.width)
                                        .coerceAtLeast(0)
                                )
                            )
                        } else {
                            null
                        }
                    val belowM =
                        if ((wrap == HostNameWrap.COMMUNITY_BELOW && community != null) ||
                            (wrap == HostNameWrap.TAIL_BELOW && tailBelow.isNotEmpty())
                        ) {
                            // The second line may use the full cap, independent of the row above
                            // it.
                            measurables[5].measure(belowConstraints)
                        } else {
                            null
                        }
                    val tailM =
                        if (wrap == HostNameWrap.COMMUNITY_BELOW && tail.isNotEmpty()) {
                            // Under COMMUNITY_BELOW the tail stays on the row at its natural
                            // width.
                            measurables[4].measure(Constraints())
                        } else {
                            null
                        }
                    val rowH = maxOf(nameM.height, chipM.height, leadM?.height ?: 0, communityM?.height ?: 0)
                    val rowW = (leadM?.width ?: 0) + nameM.width + (communityM?.width ?: 0) + gapPx +
                        chipM.width + (tailM?.width ?: 0)
                    val h = (belowM?.height ?: 0) + rowH
                    val belowW = belowM?.width ?: 0
                    // The reported width is clamped to the cap even when the measured pieces sum
                    // to more.
                    return layout(minOf(cap, maxOf(rowW, belowW)), h) {
                        var x = 0
                        fun put(p: Placeable) {
                            // Each row piece is centred vertically within the row height.
                            p.placeRelative(x, (rowH - p.height) / 2)
                            x += p.width
                        }
                        if (leadM != null) put(leadM)
                        put(nameM)
                        if (communityM != null) put(communityM)
                        x += gapPx
                        put(chipM)
                        if (tailM != null) put(tailM)
                        // The second line starts at the left edge, directly under the row.
                        belowM?.placeRelative(0, rowH)
                    }
                }

                // Single-line path: either everything fits or there is nothing to move below.
                val leadM = if (lead.isEmpty()) null else measurables[0].measure(Constraints())
                val spanM =
                    measurables[1].measure(
                        Constraints(maxWidth = (cap - leadW - gapPx - chipM.width).coerceAtLeast(0))
                    )
                val communityM = if (community == null) null else measurables[2].measure(Constraints())
                val tailM = if (tail.isEmpty()) null else measurables[4].measure(Constraints())
                val h = maxOf(spanM.height, chipM.height, leadM?.height ?: 0, tailM?.height ?: 0)
                val w = (leadM?.width ?: 0) + spanM.width + (communityM?.width ?: 0) + gapPx + chipM.width
                return layout(minOf(cap, w + (tailM?.width ?: 0)), h) {
                    var x = 0
                    fun put(p: Placeable) { p.placeRelative(x, (h - p.height) / 2); x += p.width }
                    if (leadM != null) put(leadM)
                    put(spanM)
                    if (communityM != null) put(communityM)
                    x += gapPx
                    put(chipM)
                    if (tailM != null) put(tailM)
                }
            }
        }
    }
    // The community is shown after a middle dot; without one this renders nothing.
    val communityPart = parts.community?.let { " \u00B7 $it" }.orEmpty()
    // The second line: the community, or the trimmed tail.
    val tailPart =
        if (wrap == HostNameWrap.COMMUNITY_BELOW) parts.community.orEmpty()
        else tailBelow
    // Children must stay in the slot order the policy indexes, 0 to 5. Empty lead and tail are
    // still emitted so every index stays fixed.
    Layout(
        content = {
            Text(lead, color = secondary, softWrap = false, maxLines = 1, style = style)
            Text(parts.name, color = color, fontWeight = nameWeight, style = style)
            Text(
                communityPart, color = secondary, overflow = TextOverflow.Ellipsis,
                softWrap = false, maxLines = 1, style = style
            )
            HostAiChip(style)
            Text(tail, color = secondary, softWrap = false, maxLines = 1, style = style)
            Text(
                tailPart, color = secondary, overflow = TextOverflow.Ellipsis,
                maxLines = 1, style = style
            )
        }, modifier = modifier, measurePolicy = policy
    )
}

/** The spoken label for a host name, with the community when there is one. */
@Composable
fun hostNameLabel(displayName: String): String {
    val parts = HostNameParts.split(displayName)
    val community = parts.community
    // The plain string is used when the display name has no community.
    return community?.let { stringResource(R.string.host_name_a11y, parts.name, it) }
        ?: stringResource(R.string.host_name_a11y_plain, parts.name)
}

/** The spoken label while the host is thinking, with the community when there is one. */
@Composable
fun hostThinkingLabel(displayName: String): String {
    val parts = HostNameParts.split(displayName)
    val community = parts.community
    return community?.let { stringResource(R.string.host_thinking_a11y, parts.name, it) }
        ?: stringResource(R.string.host_thinking_a11y_plain, parts.name)
}

/**
 * Splits [text] at [HOST_NAME_MARK] into the parts before and after the name, dropping
 * the isolate marks around it. Without a mark, everything follows the name.
 */
fun aroundName(text: String): Pair<String, String> {
    val i = text.indexOf(HOST_NAME_MARK)
    // Without the mark, the prefix is empty and the text follows the name after one space, e.g.
    // "joined" gives ("", " joined").
    if (i < 0) return "" to " $text"
    // Only an isolate mark directly beside the name mark is stripped.
    val before = text.substring(0, i).removeSuffix(ISOLATE_START)
    // The name mark is one UTF-16 char, so i + 1 skips exactly the mark.
    val after = text.substring(i + 1)
    return before to after.removePrefix(ISOLATE_END)
}
