package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import com.renvotro.midnightmessenger.ui.LoftColors
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

private val ONLINE_RGB = LoftColors.online.rgbTriple()
private val OURS_RING_RGB = LoftColors.oursRing.rgbTriple()
private val OFFLINE_RGB = LoftColors.offline.rgbTriple()

// Draws a cluster orb (halo, pulse ring, body, rim, member count, home ring and shield badge)
// and returns the orb's radius in pixels.
private fun drawOrb(
    compact: Boolean,
    px: Float,
    scope: DrawScope,
    reduced: Boolean,
    t: Float,
    measurer: TextMeasurer,
    cellsByKey: Map<String, GlobeCell>,
    globeRadius: Float,
    tiltX: Float,
    tiltY: Float,
    motion: GlobeMotion,
    cluster: GlobeCluster,
    cell: GlobeCell,
    at: Offset,
    glow: Float,
): Float {
    // Any live or home member lights the orb; otherwise it stays in the offline tone.
    val rgb = if (cluster.members.any { liveCell(cellsByKey[it]) || cellsByKey[it]?.home == true }) {
        // A live or home member must never render in the offline tone, so an offline-toned seed
        // cell is swapped to the online colour.
        tone(cell).let { if (it == OFFLINE_RGB) ONLINE_RGB else it }
    } else {
        OFFLINE_RGB
    }
    // Orb size grows logarithmically with member count and is capped at 0.52 of the cluster
    // radius. For example, 1 member gives 9 dp and 20 members give about 16.8 dp, before the cap.
    val r = min(clusterRadiusDp(compact) * 0.52f, ln(cluster.size.toFloat()) * 2.6f + 9f) * px

    val haloRadius = 2.8f * r + 10f * glow * px
    scope.drawCircle(
        brush = Brush.radialGradient(
            0f to rgba(rgb, 0.3f * glow + 0.34f),
            0.45f to rgba(rgb, 0.12f),
            1f to rgba(rgb, 0f),
            center = at,
            radius = haloRadius,
        ),
        radius = haloRadius,
        center = at,
    )

    if (!reduced) {
        // Each cluster's pulse is phase-shifted by its seed so they don't beat in unison.
        val phase = (0.25f * t + abs(fnv(cluster.seed)) % 100 / 100f) % 1f
        // Over one phase cycle the ring expands 12 px beyond the body while its alpha fades from
        // 0.45 to 0.
        surfaceRing(
            globeRadius, scope, tiltX, tiltY, at, cluster.z,
            px * 2f + r + 12f * phase * px,
            rgba(rgb, (1f - phase) * 0.45f),
            px * 1.2f,
        )
    }

    // Each channel is clamped at 255 so bright tones don't overflow the highlight.
    val highlight = Color(
        min(255, rgb.first + 120),
        min(255, rgb.second + 90),
        min(255, rgb.third + 90),
    )
    scope.drawCircle(
        brush = Brush.radialGradient(
            0f to highlight,
            0.5f to rgba(rgb, 0.95f),
            1f to Color(rgb.first / 5, rgb.second / 5, rgb.third / 4),
            center = Offset(at.x - 0.35f * r, at.y - 0.4f * r),
            radius = r * 1.35f,
        ),
        radius = r,
        center = at,
    )
    scope.drawCircle(
        color = Color(255, 255, 255, 90),
        radius = r,
        center = at,
        style = Stroke(width = px * 0.9f),
    )

    val count = measurer.measure(
        cluster.size.toString(),
        monoStyle(Color.White, if (cluster.size > 99) 9f else 10.5f),
        maxLines = 1,
    )
    scope.drawText(
        count,
        topLeft = Offset(at.x - count.size.width / 2f, at.y - count.size.height / 2f),
    )

    // The home ring sits 4 px outside the body and is drawn after the count.
    if (cluster.members.any { cellsByKey[it]?.home == true }) {
        surfaceRing(
            globeRadius, scope, tiltX, tiltY, at, cluster.z,
            r + 4f * px,
            rgba(OURS_RING_RGB, 0.9f),
            px * 1.6f,
        )
    }

    // When several members carry a shield, the first one in member order sets the badge.
    val shield = cluster.members.firstNotNullOfOrNull { cellsByKey[it]?.shield }
    if (shield != null) {
        val lift = 0.85f * r
        scope.drawShield(
            Offset(at.x + lift, at.y - lift),
            0.4f, true, shield, motion, t, 0f, true, true, 0f, null,
        )
    }
    return r
}

// Label text for a cluster and the total AI hosts among its members.
private fun labelFor(
    cellsByKey: Map<String, GlobeCell>,
    words: GlobeWords,
    cluster: GlobeCluster,
): Pair<String, Int> {
    // The seed must be a key in cellsByKey, because getValue throws otherwise.
    val seed = cellsByKey.getValue(cluster.seed)
    val ai = cluster.members.sumOf { cellsByKey[it]?.aiHosts ?: 0 }
    // Multi-member clusters show the count wording, but their AI total still covers every member.
    if (cluster.size > 1) return words.cluster(cluster.size) to ai
    val text = seed.shield?.let {
        if (it == ShieldState.STANDBY) "${seed.label} \u00b7 ${words.standby}" else seed.label
    } ?: seed.label
    return text to ai
}

/**
 * Check order matters: any shield outranks home and online, and a non-standby shield yields no
 * status word.
 */
private fun statusWord(words: GlobeWords, cell: GlobeCell): String? = when {
    cell.shield == ShieldState.STANDBY -> words.standby
    cell.shield != null -> null
    cell.home -> words.you
    cell.online -> words.online
    else -> words.offline
}

// Measures, places and draws the label pills (with leader lines where the placer asks for them)
// and records the keys of every label that was placed.
private fun drawLabels(
    px: Float,
    width: Float,
    height: Float,
    scope: DrawScope,
    drawnKeys: HashSet<String>,
    measurer: TextMeasurer,
    labelSize: Float,
    words: GlobeWords,
    reqs: List<Req>,
    obstacles: List<Box4>,
    limit: Int,
) {
    // With no requests or a zero limit, nothing is drawn and drawnKeys is left untouched.
    if (reqs.isEmpty() || limit <= 0) return
    val padX = 5f * px
    val padY = 2.5f * px

    val measured = reqs.map { req ->
        val main = measurer.measure(
            req.text,
            monoStyle(stage(237, 228, 211, (req.alpha * 255).toInt()), labelSize),
            maxLines = 1,
        )
        val aiText = if (req.ai > 0) {
            measurer.measure(
                words.ai(req.ai),
                monoStyle(GLOBE_AI_VIOLET.copy(alpha = req.alpha), labelSize),
                maxLines = 1,
            )
        } else {
            null
        }
        Triple(req, main, aiText)
    }

    val requests = measured.map { (req, main, aiText) ->
        val w = main.size.width + (if (aiText != null) aiText.size.width + px * 6f else 0f)
        LabelRequest(
            req.key,
            req.at.x,
            req.at.y,
            w + padX * 2,
            max(main.size.height, aiText?.size?.height ?: 0) + 2 * padY,
            req.gap,
        )
    }

    val placed = placeLabels(requests, obstacles, width, height, limit, px * 4f)
    val byKey = placed.associateBy { it.key }

    for ((req, main, aiText) in measured) {
        // Labels the placer dropped are skipped and are not recorded in drawnKeys.
        val label = byKey[req.key] ?: continue
        if (label.leader) {
            // Leader runs from just outside the anchor to the nearest edge of the pill.
            val endX = label.cx.coerceIn(label.left, label.left + label.w)
            // A pill below the anchor takes the leader at its top edge, and any other pill at its
            // bottom edge.
            val endY = if (label.cy > req.at.y) label.top else label.top + label.h
            val dx = endX - req.at.x
            val dy = endY - req.at.y
            // The floor of 1 avoids dividing by zero when the end point coincides with the anchor.
            val len = hypot(dx, dy).coerceAtLeast(1f)
            scope.drawLine(
                color = stage(201, 188, 156, (req.alpha * 150).toInt()),
                start = Offset(
                    req.at.x + dx / len * req.gap * 0.8f,
                    req.at.y + dy / len * req.gap * 0.8f,
                ),
                end = Offset(endX, endY),
                strokeWidth = px * 0.8f,
            )
        }
        // The fill is drawn before the outline so the stroke stays visible on top.
        scope.drawRoundRect(
            color = stage(18, 17, 16, (req.alpha * 190).toInt()),
            topLeft = Offset(label.left, label.top),
            size = Size(label.w, label.h),
            cornerRadius = CornerRadius(label.h / 2),
        )
        scope.drawRoundRect(
            color = stage(201, 188, 156, (req.alpha * 60).toInt()),
            topLeft = Offset(label.left, label.top),
            size = Size(label.w, label.h),
            cornerRadius = CornerRadius(label.h / 2),
            style = Stroke(width = px * 0.8f),
        )
        scope.drawText(main, topLeft = Offset(label.left + padX, label.top + padY))
        aiText?.let {
            scope.drawText(
                it,
                topLeft = Offset(label.left + padX + main.size.width + px * 6f, label.top + padY),
            )
        }
    }
    drawnKeys.addAll(byKey.keys)
}
