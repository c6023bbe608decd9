/*
 * Builds and draws the Loft network diagram, and gives the same picture as spoken text. meshModel
 * filters the relay's network report into ordered cells, links and candidate recipient home Lofts;
 * the home Loft sits at index 0 when one exists. meshPath uses that model to pick one example
 * message route per animation cycle. CellMesh keeps a MeshSim keyed by the cell ids, steps it each
 * frame, then draws the links, the route, a travelling dot, pings, the cells and the two phones.
 * The phone entries YOU and RECIPIENT are negative, so they never clash with cell indexes, and the
 * canvas maps them through sim.slot.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import com.renvotro.midnightmessenger.ui.ArtText
import com.renvotro.midnightmessenger.ui.LoftColors
import com.renvotro.midnightmessenger.ui.MidnightPalette
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.isActive
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The Loft mesh: [meshModel] turns the network report into a [MeshModel],
 * [CellMesh] draws it on a canvas, and [meshDescription] gives the same
 * model as one accessibility sentence.
 */

const val MESH_MAX_CELLS = 24

/**
 * The path is picked again every PATH_CYCLE_S seconds of sim time, and the dot travels for
 * PATH_TRAVEL_S of them, so it rests for the last 1.2 s of each cycle.
 */
private const val PATH_CYCLE_S = 4.6f
private const val PATH_TRAVEL_S = 3.4f
/**
 * The canvas loops over exactly this many ping slots read from the sim.
 */
private const val PING_SLOTS = 18

/** Path entry standing for the recipient's phone. */
const val RECIPIENT = -2
/** Path entry standing for the user's phone. */
const val YOU = -1

val MESH_CAPTIONS: List<String> = listOf("Illustration · up to 2 Lofts today")

/**
 * Cell order is fixed: the reporting Loft (status.cellId) first when known, then online peers,
 * then offline peers. The list is capped so the total never exceeds MESH_MAX_CELLS. With a null or
 * unavailable status no peers are listed, so the model holds at most the home cell. Link indexes,
 * path indexes and homeIndex all refer to positions in this list.
 */
fun meshModel(
    status: RelayClient.NetworkStatus?,
    cellsOn: Boolean,
    connected: Boolean,
    roundTripMs: Long?,
    /** The entry Loft's id (null: none). */
    entryId: String?,
    youLabel: String,
    context: Context? = null,
): MeshModel {
    val cores = status?.cellId
    val activity = status?.activity
    // Peers are taken only when the report says available, and the reporting Loft is removed from
    // its own peer list so it is not drawn twice.
    val peers = if (status?.available == true)
        status.peers.filter { it.id != cores }
    else emptyList()
    // Online Lofts first, so the cap drops offline ones before online ones.
    val others = peers.filter { it.online } + peers.filter { !it.online }
    // One slot is kept for the home Loft when there is one; for example, 30 peers plus a cellId
    // leave 23 peers, so 24 cells in all.
    val shown = others.take(MESH_MAX_CELLS - (if (cores != null) 1 else 0))

    val show = listOfNotNull(cores) + shown.map { it.id }
    // Every shown id is passed to loftLabels, and the getValue calls below throw if the returned
    // map lacks any of them.
    val label = loftLabels(show, status, context)

    val cells = buildList {
        if (cores != null) {
            val here = label.getValue(cores)
            // The home cell's online flag comes from the client's connected flag, not from a peer
            // entry in the report.
            add(MeshCell(cores, here, connected, true, false,
                activity?.of(cores)?.local,
                shieldOf(cores, status), aiHostsOf(cores, status)))
        }
        shown.forEach {
            add(MeshCell(it.id, label.getValue(it.id), it.online, false,
                it.relayed, activity?.of(it.id)?.local,
                shieldOf(it.id, status), aiHostsOf(it.id, status)))
        }
    }

    // homeIndex is 0 exactly when a home Loft exists, otherwise -1, and later code treats any
    // negative index as absent.
    val home = if (cores != null) 0 else -1
    val links = buildList {
        if (cores != null) {
            // The home Loft links to every other Loft; up only while connected and the peer is online.
            for (index in 1 until cells.size) {
                val cell = cells[index]
                // These home links are the only ones built with the third flag set to true. Each
                // one carries traffic in both directions as two route counts, which are null when
                // the activity report lacks the source Loft.
                add(MeshLink(home, index, true, connected && cellsOn && cell.online,
                    routeCount(activity, cores, cell.id),
                    routeCount(activity, cell.id, cores)))
            }
        }
        // Direct links between online peers; relayed peers get none.
        if (connected && cellsOn) {
            // Each pair a<b from index 1 on is tried once, so n eligible peers add at most
            // n(n−1)/2 links; for example, 4 peers add 6.
            for (a in 1 until cells.size) {
                for (b in a + 1 until cells.size) {
                    val left = cells[a]
                    val right = cells[b]
                    if (left.online && right.online && !left.relayed && !right.relayed) {
                        add(MeshLink(a, b, false, true,
                            routeCount(activity, left.id, right.id),
                            routeCount(activity, right.id, left.id)))
                    }
                }
            }
        }
    }
    // The entry Loft must be found at an index above 0, so an id that matches index 0 or is absent
    // from the list gives -1.
    val entry = if (entryId != null) cells.indexOfFirst { it.id == entryId }.takeIf { it > 0 } ?: -1 else -1
    // Candidate recipient home Lofts for the drawn path: the home Loft, plus,
    // while connected, every other online, directly reached Loft that is
    // neither the entry Loft nor on standby.
    val recipientHomes = if (home < 0) {
        IntArray(0)
    } else {
        buildList {
            add(home)
            if (connected && cellsOn) {
                cells.indices
                    .filter {
                        it != home && it != entry && cells[it].online && !cells[it].relayed &&
                            cells[it].shield != ShieldState.STANDBY
                    }
                    .forEach { add(it) }
            }
        }.toIntArray()
    }
    return MeshModel(cells, links, home, entry, connected, cellsOn, roundTripMs, youLabel, recipientHomes)
}

/**
 * Returns null rather than 0 when the activity report has no entry for the source Loft, so a
 * missing report stays distinct from an idle route.
 */
private fun routeCount(activity: RelayClient.NetworkActivity?, from: String, to: String): Int? =
    if (activity?.of(from) != null) activity.route(from, to) else null

/** The path drawn for one cycle: your phone, the entry Loft if any, the
 *  home Loft, a recipient home Loft chosen per cycle, the recipient's phone. */
fun meshPath(model: MeshModel, cycle: Long): IntArray {
    // This two-entry path is never drawn, because the canvas needs at least three stops.
    if (model.homeIndex < 0) return intArrayOf(YOU, RECIPIENT)
    // Multiplicative hash spreads consecutive cycles over the recipient homes.
    val recipient =
        model.recipientHomes.takeIf { it.isNotEmpty() }
            ?.let { it[(((cycle * 2654435761L) ushr 7) % it.size).toInt()] }
            ?: model.homeIndex
    return buildList {
        add(YOU)
        if (model.entryIndex >= 0) add(model.entryIndex)
        add(model.homeIndex)
        // The recipient stop is skipped when it equals the home Loft, so no cell appears twice in
        // a row. For example, entry 2, home 0 and recipient 3 give [YOU, 2, 0, 3, RECIPIENT].
        if (recipient != model.homeIndex) add(recipient)
        add(RECIPIENT)
    }.toIntArray()
}

@Composable
fun CellMesh(
    model: MeshModel,
    modifier: Modifier,
) {
    val reducedMotion = rememberReducedMotion()

    // The sim is rebuilt only when the ordered list of cell ids changes, so changes to labels or
    // states keep its positions and pings.
    val sim = remember(model.cells.map { it.id }) { MeshSim(model.cells.map { it.id }) }
    // Links are pushed into the sim after every successful composition, so the sim sees the
    // current links even when the cell ids stay the same.
    SideEffect { sim.setLinks(model.links) }

    // Frame timestamp; the draw lambda reads it so every frame redraws.
    var tick by remember { mutableLongStateOf(0L) }
    // This effect restarts when the sim or the motion setting changes. Under reduced motion no
    // frames are stepped, so sim.time stays where it was and nothing moves.
    LaunchedEffect(sim, reducedMotion) {
        if (reducedMotion) return@LaunchedEffect
        var prev = 0L
        while (isActive) {
            withFrameNanos { now ->
                val dt = if (prev != 0L) ((now - prev) / 1_000_000_000f).coerceIn(0f, 0.05f) else 0f
                prev = now
                sim.step(dt)
                // Writing the frame time invalidates the Canvas, because its draw block reads
                // tick.
                tick = now
            }
        }
    }

    // The first shield on the mesh drives one shared fade-in; a FALLBACK
    // shield starts faded unless motion is reduced.
    val bindingCell = model.cells.firstOrNull { it.shield != null }?.shield
    // This value is set only once; later shield changes act through the effect below, not through
    // this starting value.
    val bind = remember { Animatable(if (bindingCell == ShieldState.FALLBACK && !reducedMotion) 0f else 1f) }
    // The last shield state seen: only a change out of STANDBY, or an
    // unfinished FALLBACK fade, plays the fade again.
    var drawnBinding by remember { mutableStateOf(bindingCell) }
    LaunchedEffect(bindingCell, reducedMotion) {
        // On the first run drawnBinding equals bindingCell, so only a FALLBACK start (bind at 0)
        // fades in. Later, for example, STANDBY changing to FALLBACK also fades, because the
        // previous state was STANDBY.
        val earnsHandoff = bindingCell != null &&
            bindingCell != ShieldState.STANDBY &&
            (drawnBinding == ShieldState.STANDBY ||
                (bindingCell == ShieldState.FALLBACK && bind.value < 1f))
        drawnBinding = bindingCell
        if (reducedMotion || !earnsHandoff) {
            bind.snapTo(1f)
        } else {
            // An interrupted fade carries on from its current value; only a finished fade restarts
            // from 0 and plays for 2 s.
            if (bind.value >= 1f) bind.snapTo(0f)
            bind.animateTo(1f, tween(2000))
        }
    }

    // The measurer keeps up to 4 layouts in its cache, and the labels below are also remembered,
    // so each label is measured only when its inputs change.
    val measurer = rememberTextMeasurer(4)
    // Read here: a CompositionLocal can't be read in the draw scope.
    val localCtx = LocalContext.current
    // Strings are resolved here during composition, because stringResource is composable and
    // cannot run inside the draw block.
    val homeTag = stringResource(R.string.cell_mesh_home_tag)
    val homeSuffix = " · $homeTag"
    val aiText = "✦ " + stringResource(R.string.label_ai)
    val recipientLabel = stringResource(R.string.cell_mesh_recipient)
    val labelStyle = TextStyle(
        stage(0xFFFBF7EE),
        fontSize = ArtText.size(11f),
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp,
    )
    val offlineStyle = TextStyle(
        MidnightPalette.ice.copy(alpha = 0.6f), fontSize = ArtText.size(10f), letterSpacing = 1.sp,
    )
    val hopStyle = TextStyle(
        MidnightPalette.ice,
        fontSize = ArtText.size(11f),
        fontWeight = FontWeight.Medium,
    )
    val aiStyle = TextStyle(AI_INK, fontSize = ArtText.size(9f), fontWeight = FontWeight.Bold)
    val cellStyle = TextStyle(MidnightPalette.ice, fontSize = ArtText.size(10f))

    // This is keyed on the whole model, so any model change measures every label again. Shielded
    // cells use shieldCanvasLabel and pass the home tag only for the home cell; other cells append
    // the tag themselves. Cells on standby or offline get the dimmer style, and each label is
    // capped at 900 px wide, two lines, with an ellipsis.
    val cellLabels = remember(model, measurer, homeTag, localCtx) {
        model.cells.map { cell ->
            measurer.measure(
                text = cell.shield?.let { st ->
                    shieldCanvasLabel(st, localCtx, homeTag.takeIf { cell.home })
                } ?: if (cell.home) "${cell.label}$homeSuffix" else cell.label,
                style = if (cell.shield != ShieldState.STANDBY && cell.online) labelStyle else offlineStyle,
                constraints = Constraints(maxWidth = 900),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    val aiLabel = remember(measurer, aiText) {
        measurer.measure(text = aiText, style = aiStyle, maxLines = 1)
    }
    val youLabel = remember(model.youLabel, measurer) {
        measurer.measure(text = model.youLabel, style = hopStyle, constraints = Constraints(maxWidth = 400), overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
    val recipientNode = remember(measurer, recipientLabel) {
        measurer.measure(text = recipientLabel, style = hopStyle, maxLines = 1)
    }
    // Round-trip time to the home Loft, shown only while connected.
    val routePanelLabel = remember(model.roundTripMs, model.connected, measurer, localCtx) {
        // The result is null when there is no round-trip figure or the client is disconnected, and
        // the canvas then draws no round-trip text.
        model.roundTripMs?.takeIf { model.connected }?.let {
            measurer.measure(text = localCtx.getString(R.string.cell_core_out_ms, it), style = cellStyle, maxLines = 1)
        }
    }

    Canvas(modifier) {
        // This is read only so the draw block depends on tick and runs again every frame; the
        // value itself is not used.
        val tock = tick
        val t = sim.time
        val w = size.width
        val h = size.height
        val margin = 24.dp.toPx()
        val topMargin = 18.dp.toPx()
        // Sim coordinates are fractions of the area inside the margins. For example, x = 0.5 on a
        // 400 px canvas with a 24 px margin gives 24 + 0.5·352 = 200 px. With motion allowed, each
        // node drifts by up to 0.8% of that span, following its own phase.
        fun px(i: Int) = margin + (sim.x[i] + if (reducedMotion) 0f else 0.008f * sin(t * 0.7f + sim.phase[i])) * (w - 2 * margin)
        fun py(i: Int) = topMargin + (sim.y[i] + if (reducedMotion) 0f else 0.008f * cos(t * 0.53f + sim.phase[i] * 1.3f)) * (h - 2 * topMargin)

        // The slots right after the cells hold the phones, and the cell loop below runs up to
        // phoneA while indexing model.cells by sim slot.
        val phoneA = sim.n
        val phoneB = sim.n + 1

        // Links: dashed when down, brighter and thicker with activity when up.
        model.links.forEach { link ->
            val aPos = Offset(px(link.a), py(link.a))
            val bPos = Offset(px(link.b), py(link.b))
            // busy scales both alpha and width. At busy 1, for example, reported links go from
            // 0.32 alpha and 1.4 dp to 0.82 alpha and 2.8 dp.
            val busy = activityStrength(link.total)
            if (!link.up) {
                drawLine(MidnightPalette.offline.copy(alpha = 0.35f), aPos, bPos, 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)))
            } else {
                if (link.reported) {
                    drawLine(MidnightPalette.glow.copy(alpha = 0.32f + 0.5f * busy), aPos, bPos, (1.4f + 1.4f * busy).dp.toPx())
                } else {
                    drawLine(MidnightPalette.glow.copy(alpha = 0.13f + 0.5f * busy), aPos, bPos, (0.8f + 1.2f * busy).dp.toPx())
                }
            }
        }

        // The phone-to-home edge, drawn here only without an entry Loft;
        // dashed while not connected.
        if (model.homeIndex >= 0) {
            val selfPos = Offset(px(phoneA), py(phoneA))
            val homePos = Offset(px(model.homeIndex), py(model.homeIndex))
            // With an entry Loft the route already passes through that Loft, so no direct
            // phone-to-home edge is drawn.
            if (model.entryIndex < 0) {
                drawLine(
                    if (model.connected) MidnightPalette.glow.copy(alpha = 0.45f) else MidnightPalette.offline.copy(0.45f),
                    selfPos,
                    homePos,
                    1.6f.dp.toPx(),
                    pathEffect = if (model.connected) null else PathEffect.dashPathEffect(floatArrayOf(8f, 8f)),
                )
            }
            // The round-trip time sits beside the middle of the home edge.
            routePanelLabel?.let {
                // The text is placed 6 dp right of the edge midpoint, with its bottom at the
                // midpoint's height.
                drawText(it, topLeft = Offset((selfPos.x + homePos.x) / 2f + 6.dp.toPx(), (selfPos.y + homePos.y) / 2f - it.size.height))
            }
        }

        // A new path is picked once per cycle; reduced motion keeps cycle 0 and picks the path
        // again on every draw, so model changes still show.
        val cycle = if (reducedMotion) 0L else (t / PATH_CYCLE_S).toLong()
        // sim.pathCycle and sim.path persist between draws, so one path is reused for the rest of
        // its cycle.
        if (cycle != sim.pathCycle || reducedMotion) {
            sim.pathCycle = cycle
            sim.path = meshPath(model, cycle)
        }
        // Two-entry paths, which occur when there is no home Loft, are not drawn at all.
        if (sim.path.size >= 3) {
            val ice = MidnightPalette.ice
            for (i in 0 until sim.path.size - 1) {
                val a = sim.slot(sim.path[i])
                val b = sim.slot(sim.path[i + 1])
                val p = Offset(px(a), py(a))
                val q = Offset(px(b), py(b))
                // A wide, faint stroke sits under a thin, bright one to give the route its halo.
                drawLine(ice.copy(alpha = 0.14f), p, q, 9.dp.toPx())
                drawLine(
                    ice.copy(alpha = if (model.connected) 0.8f else 0.4f),
                    p,
                    q,
                    2.dp.toPx(),
                    pathEffect = if (model.connected) null else PathEffect.dashPathEffect(floatArrayOf(10f, 8f)),
                )
            }
            // A dot with a short trail travels the path once per cycle,
            // only while connected and with motion allowed.
            if (!reducedMotion && model.connected) {
                // This is the share of the travel time used so far in this cycle. At 10 s in cycle
                // 2 it is 0.8/3.4 ≈ 0.235; between 3.4 s and 4.6 s into a cycle it is above 1, so
                // the dot is hidden.
                val traveling = (t - cycle * PATH_CYCLE_S) / PATH_TRAVEL_S
                if (traveling in 0f..1f) for (trail in 0 until 6) {
                    // Each trail dot lags 0.018 of the whole path behind the one before. The
                    // result is scaled by the number of segments: for example, 0.5 on a four-stop
                    // path gives 1.5, which is halfway along segment 1.
                    val travel = ((traveling - trail * 0.018f).coerceIn(0f, 1f)) * (sim.path.size - 1)
                    // The cap keeps a value of exactly 1 at the end of the last segment instead of
                    // indexing past the final stop.
                    val index = travel.toInt().coerceAtMost(sim.path.size - 2)
                    val local = travel - index
                    val a = sim.slot(sim.path[index])
                    val b = sim.slot(sim.path[index + 1])
                    val at = Offset(
                        px(a) + (px(b) - px(a)) * local,
                        py(a) + (py(b) - py(a)) * local,
                    )
                    if (trail == 0) drawCircle(
                        Brush.radialGradient(listOf(Color.White.copy(alpha = 0.7f), Color.Transparent), at, 14.dp.toPx()),
                        radius = 14.dp.toPx(),
                        center = at,
                    )
                    // Trail dots fade and shrink step by step; the sixth is drawn at 1/6 alpha
                    // with a 1.75 dp radius.
                    val fade = 1f - trail / 6f
                    drawCircle(Color.White.copy(alpha = 0.95f * fade), (4f - 0.45f * trail).dp.toPx(), at)
                }
            }
        }

        // Pings travelling along links; hidden under reduced motion.
        if (!reducedMotion) {
            for (slot in 0 until PING_SLOTS) {
                val linkIndex = sim.pingLink[slot]
                // Slots whose link index is negative or out of range for the current links are
                // skipped, since the sim keeps its pings when links change but the ids do not.
                if (linkIndex < 0 || linkIndex >= model.links.size) continue
                val progress = (t - sim.pingStart[slot]) / sim.pingDur[slot]
                if (progress < 0f || progress > 1f) continue
                val link = model.links[linkIndex]
                val from = if (sim.pingReverse[slot]) link.b else link.a
                val to = if (sim.pingReverse[slot]) link.a else link.b
                val at = Offset(
                    px(from) + (px(to) - px(from)) * progress,
                    py(from) + (py(to) - py(from)) * progress,
                )
                // The sine of progress makes a ping fade in and out, peaking at the middle of its
                // link when progress is 0.5.
                val fade = sin(progress * PI.toFloat())
                drawCircle(MidnightPalette.glow.copy(alpha = 0.35f * fade), 6.dp.toPx(), at)
                drawCircle(Color.White.copy(alpha = 0.9f * fade), 2.4f.dp.toPx(), at)
            }
        }

        // Cells shrink from 11 dp to 8 dp when there are more than 14 of them.
        val coreR = if (phoneA > 14) 8f.dp.toPx() else 11f.dp.toPx()
        for (index in 0 until phoneA) {
            val cell = model.cells[index]
            val at = Offset(px(index), py(index))
            val accent = if (cell.home && cell.online) LoftColors.oursRing
                else if (cell.online) LoftColors.online
                else LoftColors.offline

            val shield = cell.shield
            if (shield != null) {
                // The shield is drawn at 3.2 times the core radius. The last argument is a 0 to 1
                // pulse from sin(1.6t), held at 0 under reduced motion.
                drawCellShield(at, coreR * 3.2f, shield, bind.value, if (reducedMotion) 0f else (sin(t * 1.6f) + 1f) / 2f)
            } else {
                if (cell.online) drawCircle(Brush.radialGradient(listOf(accent.copy(alpha = 0.35f), Color.Transparent), at, coreR * 2.3f), radius = coreR * 2.3f, center = at)
                drawCircle(MidnightPalette.night, coreR, at)
                if (!cell.online) drawCircle(LoftColors.offlineFill.copy(alpha = 0.5f), coreR, at)
                drawCircle(accent, coreR, at, style = Stroke(
                    width = 2f.dp.toPx(),
                    pathEffect = if (cell.online) null else PathEffect.dashPathEffect(floatArrayOf(5f, 5f)),
                ))
                drawCircle(if (cell.home && cell.online) LoftColors.ours else accent.copy(alpha = if (cell.online) 0.85f else 0.4f), coreR * 0.36f, at)
            }
            // AI hosting badge: a violet ring plus a chip, on shielded and plain cells alike.
            if (cell.aiHosts > 0) {
                drawCircle(AI_VIOLET.copy(alpha = 0.9f), coreR * 1.3f, at, style = Stroke(width = 1.5f.dp.toPx()))
                drawAiChip(Offset(at.x + coreR * 0.7f, at.y - coreR * 1.9f), aiLabel)
            }

            // Home and path rings sit outside the cell (outside the shield when there is one).
            val ringRadius = if (shield != null) coreR * 1.7f else coreR
            if (cell.home) drawCircle(LoftColors.oursRing.copy(alpha = 0.9f), 1.45f * ringRadius, at, style = Stroke(width = 1.5f.dp.toPx()))
            // This check matches cell indexes only; the negative phone entries in the path never
            // match.
            if (index in sim.path) drawCircle(stage(0xFFFBF7EE).copy(alpha = 0.85f), 1.15f * ringRadius, at, style = Stroke(width = 1.5f.dp.toPx()))

            val tag = cellLabels[index]
            // Labels are centred under the cell but clamped to the canvas width, and moved up so
            // their bottom never passes the canvas bottom.
            drawText(tag, topLeft = Offset((at.x - tag.size.width / 2f).coerceIn(0f, (w - tag.size.width).coerceAtLeast(0f)), (at.y + ringRadius + 3.dp.toPx()).coerceAtMost(h - tag.size.height)))
        }

        // Your phone labelled above, the recipient's phone labelled below.
        phone(Offset(px(phoneA), py(phoneA)), youLabel, w, h, true)
        phone(Offset(px(phoneB), py(phoneB)), recipientNode, w, h, false)
    }
}

// A small phone shape with its label above or below, kept inside the canvas.
private fun DrawScope.phone(at: Offset, text: TextLayoutResult, w: Float, h: Float, above: Boolean) {
    val width = 12.dp.toPx()
    val height = 20.dp.toPx()
    drawRoundRect(MidnightPalette.night, Offset(at.x - width / 2f, at.y - height / 2f), Size(width, height), CornerRadius(3.dp.toPx()))
    drawRoundRect(MidnightPalette.ice, Offset(at.x - width / 2f, at.y - height / 2f), Size(width, height), CornerRadius(3.dp.toPx()), style = Stroke(1.6f.dp.toPx()))
    drawCircle(MidnightPalette.ice, 1.2f.dp.toPx(), Offset(at.x, at.y + height / 2f - 3.dp.toPx()))
    // The label is clamped on both axes. coerceAtLeast(0) keeps each range valid when the label is
    // larger than the canvas, which pins it to the top-left.
    drawText(text, topLeft = Offset((at.x - text.size.width / 2f).coerceIn(0f, (w - text.size.width).coerceAtLeast(0f)), (if (above) at.y - height / 2f - text.size.height - 2.dp.toPx() else at.y + height / 2f + 2.dp.toPx()).coerceIn(0f, (h - text.size.height).coerceAtLeast(0f))))
}

/** One accessibility sentence for the whole mesh: the Lofts and their
 *  states, then the route a message takes. */
fun meshDescription(model: MeshModel, context: Context? = null): String = buildString {
    // Each sentence comes from cellText or cellPlural, which are given a resource id, an English
    // fallback string and the format arguments.
    val cells = model.cells
    val online = cells.count { it.online }
    append(cellPlural(context, R.plurals.cell_mesh_desc_head, cells.size, "Loft network: ${cells.size} Loft${if (cells.size == 1) "" else "s"}, $online online. No Loft is the center.", cells.size, online)).append(' ')
    cells.forEach { cell ->
        append(
            when {
                // The home checks come first, so a home cell gets the home wording whether it is
                // online or not; the order of these branches matters.
                cell.home && cell.online -> cellText(context, R.string.cell_mesh_desc_home_online, "${cell.name(context)}, your home Loft, online.", cell.name(context))
                cell.home -> cellText(context, R.string.cell_mesh_desc_home_offline, "${cell.name(context)}, your home Loft, offline.", cell.name(context))
                cell.online -> cellText(context, R.string.cell_mesh_desc_online, "${cell.name(context)}, online.", cell.name(context))
                else -> cellText(context, R.string.cell_mesh_desc_offline, "${cell.name(context)}, offline.", cell.name(context))
            },
        ).append(' ')
        // Shield sentence only for cells that carry a shield.
        cell.shield?.let { append(shieldSentence(it, context)).append(' ') }
        // The AI sentence ends with ". " here, because its fallback text has no full stop of its
        // own.
        if (cell.aiHosts > 0) append(
            cellPlural(context, R.plurals.cell_ai_badge_description, cell.aiHosts, "Certified Loft running ${cell.aiHosts} AI community host${if (cell.aiHosts == 1) "" else "s"}", cell.aiHosts),
        ).append(". ")
    }
    // As on the canvas, the route and round-trip sentences appear only when a home Loft exists.
    if (model.homeIndex >= 0) {
        val home = model.cells[model.homeIndex].label
        append(
            if (model.entryIndex >= 0) cellText(context, R.string.cell_mesh_desc_route_entry, "Illustration of how a message travels: your phone, the entry Loft (${model.cells[model.entryIndex].label}), your home Loft ($home), the recipient's home Loft, the recipient's phone.", model.cells[model.entryIndex].label, home)
            else cellText(context, R.string.cell_mesh_desc_route, "Illustration of how a message travels: your phone, your home Loft ($home), the recipient's home Loft, the recipient's phone.", home),
        )
        // The round-trip figure is left out while disconnected, matching the canvas label.
        model.roundTripMs?.takeIf { model.connected }?.let {
            append(' ')
            append(cellText(context, R.string.cell_mesh_desc_reach, "Your phone reaches your home Loft in $it milliseconds.", it))
        }
    }
}
