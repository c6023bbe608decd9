package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CellFailover
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import com.renvotro.midnightmessenger.ui.SealColors

/** Shield outline, spanning x 30..78 and y 25..83 in path units. */
private val SHIELD_OUTLINE by lazy {
    // Lazy parsing means the path string is parsed once, on first draw.
    PathParser().parsePathString(
        "M54,25 L78,34 L78,51 C78,64 67,76 54,83 C49,80 45,77 41,73 " +
            "L31,77 L34,63 C31,58 30,53 30,47 L30,34 Z"
    ).toPath()
}

/** Speech bubble inside the shield; even-odd fill cuts out the two dashes. */
private val SHIELD_BUBBLE by lazy {
    PathParser().parsePathString(
        "M44,42 C40,42 38,45 38,49 L38,55 C38,59 41,62 45,62 L48,62 L48,68 L56,62 L63,62 " +
            "C67,62 70,59 70,55 L70,49 C70,45 67,42 63,42 Z " +
            "M46,49 L54,49 L54,53 L46,53 Z M58,49 L63,49 L63,53 L58,53 Z"
    ).toPath().apply { fillType = PathFillType.EvenOdd }
}

/** AI chip background. */
val AI_VIOLET: Color = SealColors.rimLight

val AI_INK: Color = Color(0xFF1B160C)

/** Maps a droplet state to the shield's mood. */
fun shieldStateOf(state: CellFailover.DropletState?): ShieldState = when (state) {
    // Null and any unlisted droplet state fall through to UNKNOWN.
    CellFailover.DropletState.ACTIVE -> ShieldState.ACTIVE
    CellFailover.DropletState.STANDBY -> ShieldState.STANDBY
    CellFailover.DropletState.FALLBACK -> ShieldState.FALLBACK
    else -> ShieldState.UNKNOWN
}

/** The shield mood for [cellId], or null when that isn't the live Elder Loft. */
fun shieldOf(cellId: String, status: RelayClient.NetworkStatus?): ShieldState? {
    // Without a droplet, no cell gets a shield, even one whose id would match.
    val droplet = status?.droplet ?: return null
    return if (droplet.id == cellId) shieldStateOf(droplet.state) else null
}

/** How many AI hosts a certified [cellId] has; 0 if unknown or not certified. */
fun aiHostsOf(cellId: String, status: RelayClient.NetworkStatus?): Int {
    if (status == null) return 0
    // The status's own cell reads its own fields. Other cells come from peers, where the first
    // matching id wins.
    return if (cellId == status.cellId) {
        if (status.cellCertified) status.cellAiHosts else 0
    } else {
        status.peers.firstOrNull { it.id == cellId }
            ?.takeIf { it.certified }?.aiHosts ?: 0
    }
}

/** The Elder Loft's name, followed by " · " and the mood words when there are any. */
fun shieldLabel(state: ShieldState, context: Context? = null): String =
    elderLoftName(context) + (shieldStateWords(state, context)?.let { " · $it" } ?: "")

/**
 * The canvas label under the shield: the Elder Loft's name with an optional
 * " · [tag]", then the mood words on a second line when there are any.
 */
fun shieldCanvasLabel(
    state: ShieldState,
    context: Context? = null,
    tag: String? = null,
): String {
    val name = elderLoftName(context)
    // Only null drops the separator; an empty tag still appends " · ".
    val tagSuffix = if (tag == null) "" else " · $tag"
    val second = shieldStateWords(state, context)
    return name + tagSuffix + if (second == null) "" else "\n$second"
}

/** Short mood words — null for ACTIVE and UNKNOWN. */
private fun shieldStateWords(state: ShieldState, context: Context?): String? = when (state) {
    ShieldState.STANDBY ->
        context.cellText(R.string.cell_shield_state_standby, "Disconnected — standby")
    ShieldState.FALLBACK ->
        context.cellText(R.string.cell_shield_state_back, "back in service")
    else -> null
}

/** One plain sentence about the Elder Loft in the given mood.
 *
 * [context] resolves localized copy; null keeps English. */
fun shieldSentence(state: ShieldState, context: Context? = null): String = when (state) {
    ShieldState.STANDBY -> context.cellText(R.string.cell_shield_sentence_standby,
        "The Elder Loft is disconnected and on standby. It comes back on its own if the network needs it.")
    ShieldState.FALLBACK -> context.cellText(R.string.cell_shield_sentence_fallback,
        "The Elder Loft came back on its own to keep everything running.")
    ShieldState.ACTIVE -> context.cellText(R.string.cell_shield_sentence_active,
        "The Elder Loft is the network's first home. It is active and keeps the network " +
            "running until enough certified Lofts do.")
    ShieldState.UNKNOWN -> context.cellText(R.string.cell_shield_sentence_unknown,
        "The Elder Loft is the network's first home.")
}

/** The "AI hosts: N" line — [context] resolves localized copy; null keeps English. */
fun aiHostsLine(n: Int, context: Context? = null): String =
    context.cellText(R.string.cell_shield_ai_hosts, "AI hosts: $n", n)

/** Alpha for the mark given its mood. STANDBY reads as deliberately disconnected. */
fun shieldAlpha(state: ShieldState, wake: Float): Float =
    if (state == ShieldState.STANDBY) 0.38f else 0.38f + wake.coerceIn(0f, 1f) * 0.62f

/**
 * Draws the Elder Loft shield centred on [at], [height] tall — shield + speech bubble.
 *
 * State encoding:
 *  - not STANDBY: glow, shield-toned fill, rim, bubble and seal bead
 *  - STANDBY: carrier-toned fill, faint outline and dimmed bubble, no glow or seal bead
 *
 * Colors come from [SealColors] roles.
 */
fun DrawScope.drawCellShield(
    at: Offset,
    height: Float,
    state: ShieldState,
    wake: Float,
    pulse: Float,
) {
    val alpha = shieldAlpha(state, wake)
    val glowy = state != ShieldState.STANDBY
    // Pulsing glow behind an awake shield.
    if (glowy) {
        // The gradient radius matches the circle radius, so the glow fades to transparent exactly
        // at the circle's edge.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(
                    SealColors.glow.copy(alpha = (0.22f + 0.18f * pulse) * alpha),
                    Color.Transparent,
                ),
                center = at,
                radius = height * 1.1f,
            ),
            radius = height * 1.1f,
            center = at,
        )
    }
    // The shield is 58 path units tall, centred on (54, 54).
    val s = height / 58f
    // Path point (54, 54) is the shield's centre, so shifting by 54·s lands it on at. For example,
    // height 116 gives s = 2 and ox = at.x − 108.
    val s0 = 54f * s
    val ox = at.x - s0
    val oy = at.y - s0
    translate(ox, oy) {
        // Scaling pivots on the already-translated origin, so every coordinate below is in path
        // units and the stroke widths scale too.
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            val shieldTone =
                if (glowy) listOf(SealColors.shieldTop, SealColors.shieldBottom)
                else listOf(SealColors.carrierTop, SealColors.carrierBottom)
            // The gradient runs corner to corner across the outline's bounds, which are given in
            // path units.
            drawPath(
                SHIELD_OUTLINE,
                Brush.linearGradient(shieldTone, Offset(30f, 25f), Offset(78f, 83f)),
                alpha = alpha,
            )

            // On standby the rim keeps a fixed 0.45 alpha that ignores the mood alpha.
            val rimColor =
                if (glowy) SealColors.rim.copy(alpha = 0.95f * alpha)
                else SealColors.carrierMark.copy(alpha = 0.45f)
            // A width of 2.2 path units becomes 4.4 px at height 116.
            drawPath(SHIELD_OUTLINE, rimColor, style = Stroke(width = 2.2f))

            drawPath(
                SHIELD_BUBBLE,
                SealColors.mark.copy(alpha = if (glowy) alpha else alpha * 0.6f),
            )

            // Seal bead — only when not on standby.
            if (glowy) {
                // The fill and the ring share the centre and radius, so the ring outlines the
                // bead.
                drawCircle(SealColors.seal.copy(alpha = alpha), radius = 5.2f, center = Offset(54f, 74f))
                drawCircle(
                    SealColors.sealDeep.copy(alpha = 0.6f * alpha),
                    radius = 5.2f,
                    center = Offset(54f, 74f),
                    style = Stroke(width = 1.2f),
                )
            }
        }
    }
}

/**
 * Paints a violet "AI" chip with the pre-measured [text] at [topLeft].
 */
fun DrawScope.drawAiChip(topLeft: Offset, text: TextLayoutResult) {
    val hPad = 5.dp.toPx()
    val vPad = 1.5.dp.toPx()
    val chip = Size(text.size.width + hPad * 2, text.size.height + vPad * 2)
    // Clamp inside the canvas so the chip never overhangs an edge.
    val x = topLeft.x.coerceIn(0f, (size.width - chip.width).coerceAtLeast(0f))
    val y = topLeft.y.coerceIn(0f, (size.height - chip.height).coerceAtLeast(0f))
    // A corner radius of half the chip height gives round pill ends.
    drawRoundRect(AI_VIOLET, Offset(x, y), chip, CornerRadius(chip.height / 2f))
    // The text is placed from the clamped position, so it stays centred in the chip after
    // clamping.
    drawText(text, topLeft = Offset(x + hPad, y + vPad))
}

/**
 * A plain-language line for a cell's relationship to the network — the Elder Loft's
 * mood sentence plus a "certified Loft" line for a certified cell with AI hosts.
 * Null when there is nothing to say.
 *
 * [context] resolves localized copy; null keeps the English fallbacks.
 */
fun cellMarksLine(
    cellId: String,
    status: RelayClient.NetworkStatus?,
    context: Context? = null,
): String? {
    val shield = shieldOf(cellId, status)
    val aiHosts = aiHostsOf(cellId, status)
    val lines = listOfNotNull(
        shield?.let { shieldSentence(it, context) },
        if (aiHosts <= 0) {
            null
        } else {
            val aiHostLine = aiHostsLine(aiHosts, context)
            // The hosts line is built first and then passed as the format argument to the
            // certified string.
            context.cellText(R.string.cell_shield_certified_line, "Certified Loft · $aiHostLine", aiHostLine)
        },
    )
    // An empty list yields null rather than an empty string, and two lines are joined by a single
    // space.
    return lines.takeIf { it.isNotEmpty() }?.joinToString(" ")
}
