/*
 * Shows a full-screen dialog that explains the network with an animated canvas drawing, three
 * legend rows and a one-line live status fetched once when the dialog opens. The dialog composable
 * starts the fetch and lays out a scrolling column around NetworkCanvas. The canvas is driven by
 * two values from one infinite transition: a slow clock that picks the resting cell and places the
 * packets, and a pulse that sizes the cell glows. Packet paths come from route(), seeded per
 * packet trip, so each frame is computed without stored packet state, and drawStars uses a fixed
 * seed so the backdrop does not move.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** The accent for live status lines. */
private val Accent @Composable get() = MaterialTheme.colorScheme.primary

/**
 * An animated diagram of the network: a ring of relay cells, two phones at
 * its edge, and packets hopping between them. Also shows live status from
 * the current cell when reachable.
 *
 * Drawn entirely on a Canvas.
 */
@Composable
fun NetworkIllustrationDialog(onClose: () -> Unit) {
    // Stays null until the fetch finishes, so the status line is absent until then.
    var live by remember { mutableStateOf<String?>(null) }
    val ctx = LocalContext.current
    // Keyed on Unit, so the fetch runs once each time the dialog enters composition; the coroutine
    // keeps using the context captured here.
    LaunchedEffect(Unit) {
        // Success with null info shows the message-server text, success with peers shows the
        // plural linked text, and success with zero peers shows the online text; any failure shows
        // the unreachable text.
        SignalMessaging.cellInfo().onSuccess { ci ->
            val n = ci?.peers?.size ?: 0
            live = when {
                ci == null -> ctx.getString(R.string.cell_illus_live_message_server)
                // n is passed twice: once to pick the plural form and once as the format argument.
                n > 0 -> ctx.resources.getQuantityString(R.plurals.cell_illus_live_linked, n, n)
                else -> ctx.getString(R.string.cell_illus_live_online)
            }
        }.onFailure { live = ctx.getString(R.string.cell_illus_live_unreachable) }
    }

    // Turning off the platform default width lets the Surface below fill the whole window.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            securePolicy = appSecurePolicy(),
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF121110)) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, null, tint = Color.White) }
                    Text(
                        stringResource(R.string.cell_illus_title),
                        color = Color.White, fontSize = AppType.titleLarge, fontWeight = FontWeight.SemiBold,
                    )
                }
                Surface(shape = RoundedCornerShape(50), color = Color(0x332E4C78)) {
                    Text(
                        stringResource(R.string.cell_illus_caption),
                        color = Accent, fontSize = AppType.labelMedium, fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }

                // Height is width / 0.85, so a 340-wide canvas is 400 tall; nodes are scaled by
                // width and height separately, so the ring is drawn slightly taller than wide.
                NetworkCanvas(Modifier.fillMaxWidth().aspectRatio(0.85f))

                live?.let {
                    Text(it, color = Color(0xFF9DB487), fontSize = AppType.bodySmall)
                }

                // These dot colors match the canvas: gold for packets, green for active cells and
                // grey-brown for the resting cell.
                Legend(Color(0xFFE6CB86), stringResource(R.string.cell_illus_sealed_title), stringResource(R.string.cell_illus_sealed_body))
                Legend(Color(0xFF9DB487), stringResource(R.string.cell_illus_cell_title), stringResource(R.string.cell_illus_cell_body))
                Legend(Color(0xFF9C927C), stringResource(R.string.cell_illus_resting_title), stringResource(R.string.cell_illus_resting_body))
                Text(
                    stringResource(R.string.cell_illus_cells_see),
                    color = Color(0xFFB4A98F), fontSize = AppType.labelMedium,
                )
            }
        }
    }
}

@Composable
private fun Legend(color: Color, title: String, text: String) {
    Row(verticalAlignment = Alignment.Top) {
        Spacer(Modifier.padding(top = 5.dp).size(12.dp).background(color, CircleShape))
        Column(Modifier.padding(start = 10.dp)) {
            Text(title, color = Color.White, fontSize = AppType.bodyMedium, fontWeight = FontWeight.SemiBold)
            Text(text, color = Color(0xFFC9BC9C), fontSize = AppType.bodySmall)
        }
    }
}

@Composable
private fun NetworkCanvas(modifier: Modifier) {
    // Normalized node positions (0..1). 0..6 = the ring of relay cells,
    // 7 and 8 = the two phones at the network edge.
    val nodes = remember {
        // The angle starts at -π/2 and steps by 2π/7, so with y growing downward cell 0 is at the
        // top (0.5, 0.2) and the rest follow clockwise at radius 0.30.
        val ring = (0..6).map { i ->
            val a = -Math.PI / 2 + 2 * Math.PI * i / 7
            Node((0.5 + 0.30 * cos(a)).toFloat(), (0.5 + 0.30 * sin(a)).toFloat(), phone = false)
        }
        // Phones sit at indices 7 (bottom-left) and 8 (top-right); route() and the edge list rely
        // on these indices.
        ring + Node(0.08f, 0.88f, phone = true) + Node(0.92f, 0.12f, phone = true)
    }
    // Ring links + a few cord links across the web.
    val edges = remember {
        buildList {
            // The modulo closes the ring, so the last link is 6 to 0.
            for (i in 0..6) add(i to (i + 1) % 7)
            add(0 to 3); add(1 to 5); add(2 to 6); add(4 to 0)
            // Phone 7 links to cells 4 and 5 and phone 8 to cells 1 and 0, the same cells route()
            // picks as first and last hops.
            add(7 to 4); add(7 to 5); add(8 to 1); add(8 to 0)
        }
    }

    val t = rememberInfiniteTransition(label = "network")
    // Runs from 0 to 1000 over 600,000 ms, about one unit every 600 ms, then jumps back to 0.
    val phase by t.animateFloat(
        0f, 1000f,
        infiniteRepeatable(tween(600_000, easing = LinearEasing), RepeatMode.Restart),
        label = "clock",
    )
    // Shared pulse for the glow around every cell but the resting one.
    val pulse by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1600), RepeatMode.Reverse),
        label = "pulse",
    )

    // Read here because stringResource must be called in composition, not inside the semantics or
    // draw lambdas.
    val desc = stringResource(R.string.cell_illus_canvas_description)
    Canvas(modifier.semantics { contentDescription = desc }) {
        val w = size.width
        val h = size.height
        // Starry backdrop.
        drawStars(w, h)

        fun pos(i: Int) = Offset(nodes[i].x * w, nodes[i].y * h)
        // Index of the resting cell; it advances every 12 phase units (about 7.2 s), e.g. phase
        // 100 gives 100 / 12 = 8, and 8 % 7 = 1.
        val hot = (phase / 12f).toInt() % 7

        // Cords. Links touching the resting cell are faint and dashed.
        for ((a, b) in edges) {
            // True for any link with the resting cell at either end; those links get the fainter
            // white color and an 8-on, 10-off dash.
            val bright = a == hot || b == hot
            val col = if (bright) Color(0x22FFFFFF) else Color(0x449DB487)
            drawLine(
                col, pos(a), pos(b), strokeWidth = 2f,
                pathEffect = if (bright) PathEffect.dashPathEffect(floatArrayOf(8f, 10f), 0f) else null,
            )
        }

        // Packets: a few endless loops of (phone -> 2..3 cells -> phone).
        // Each packet is deterministic from its seed, so it is sampled as a
        // pure function of phase — no per-packet state.
        repeat(6) { k ->
            val speed = 9f + k // phase units per full trip
            // Staggers each packet by 2.7 phase units so the six trips do not start together.
            val offset = k * 2.7f
            // Counts finished trips; each new trip gets a new seed and so a new route. For
            // example, packet 0 (speed 9) at phase 20 is in cycle 2 with seed 62.
            val cycle = ((phase + offset) / speed).toInt()
            val seed = cycle * 31 + k
            val path = route(seed, hot)
            // Fraction of the current trip done, in 0 until 1; for the packet above, (20 % 9) / 9
            // = 2/9.
            val u = ((phase + offset) % speed) / speed
            // Picks the segment the packet is on; the cap keeps seg + 1 a valid index. With 5
            // nodes and u = 0.6, 0.6 × 4 = 2.4 gives seg 2 and p 0.4.
            val seg = (u * (path.size - 1)).toInt().coerceAtMost(path.size - 2)
            val p = (u * (path.size - 1)) - seg
            val a = pos(path[seg]); val b = pos(path[seg + 1])
            // Interpolates linearly between the two ends of the segment.
            val ppos = Offset(a.x + (b.x - a.x) * p, a.y + (b.y - a.y) * p)
            // A soft 26-pixel gold glow, then a 7-pixel gold dot with a 3-pixel dark center;
            // packets are drawn before the nodes, so a node covers a packet sitting on it.
            drawCircle(
                brush = Brush.radialGradient(listOf(Color(0x99E6CB86), Color.Transparent), center = ppos, radius = 26f),
                radius = 26f, center = ppos,
            )
            drawCircle(Color(0xFFE6CB86), radius = 7f, center = ppos)
            drawCircle(Color(0xFF15263F), radius = 3f, center = ppos)
        }

        // Nodes.
        nodes.forEachIndexed { i, n ->
            val c = Offset(n.x * w, n.y * h)
            if (n.phone) {
                // A 28 × 48 body centered on the node; the screen is inset 4 on each side, 6 at
                // the top and 10 at the bottom.
                val pw = 28f; val ph = 48f
                drawRoundRect(
                    Color(0xFF2E4C78), topLeft = Offset(c.x - pw / 2, c.y - ph / 2),
                    size = androidx.compose.ui.geometry.Size(pw, ph),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(6f, 6f),
                )
                drawRoundRect(
                    Color(0xFFC9BC9C), topLeft = Offset(c.x - pw / 2 + 4, c.y - ph / 2 + 6),
                    size = androidx.compose.ui.geometry.Size(pw - 8, ph - 16),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(3f, 3f),
                )
            } else {
                val active = i == hot
                val base = if (active) Color(0xFF9C927C) else Color(0xFF9DB487)
                // Other cells' glow grows from 18 to 28 as the pulse moves from 0 to 1, so the
                // drawn glow radius spans 32 to 42; the resting cell gets no glow.
                val spread = if (active) 0f else 18f + pulse * 10f
                if (spread > 0f) {
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf(base.copy(alpha = 0.45f), Color.Transparent),
                            center = c, radius = spread + 14f,
                        ),
                        radius = spread + 14f, center = c,
                    )
                }
                drawCircle(base, radius = 13f, center = c)
                // An outline in the backdrop color over the fill edge keeps touching cords and
                // glows apart from the disc.
                drawCircle(Color(0xFF121110), radius = 13f, center = c, style = Stroke(width = 3f))
            }
        }
    }
}

/**
 * phone(7) -> 2..3 relays -> phone(8), as a packet-shaped sequence of node
 * indices. Endpoints never relay.
 */
private fun route(seed: Int, hot: Int): List<Int> {
    // Seeding makes the route a pure function of seed and hot, so every frame of one trip draws
    // the same path while hot stays the same.
    val r = Random(seed)
    // Skip the resting cell so packets route around it.
    fun clear(i: Int) = i != hot
    // Only one cell can be resting, so at least one of the two first-hop candidates always
    // survives the filter.
    val start = listOf(4, 5).filter(::clear).ifEmpty { listOf(4) }.random(r)
    val end = listOf(0, 1).filter(::clear).ifEmpty { listOf(0) }.random(r)
    // nextInt(0, 2) returns 0 or 1 because the upper bound is exclusive, so the full route has 4
    // or 5 nodes; middle hops exclude the resting cell and both chosen endpoints.
    val mids = (0..6).filter(::clear).filter { it != start && it != end }.shuffled(r)
        .take(r.nextInt(0, 2)) // 0..1 inner hop
    return buildList { add(7); add(start); addAll(mids); add(end); add(8) }
}

private fun DrawScope.drawStars(w: Float, h: Float) {
    // Fixed seed keeps the stars in place across redraws.
    val r = Random(7)
    repeat(60) {
        // Alpha falls in 0.05 to 0.40 and radius in 0.4 to 2.0 pixels.
        val color = Color.White.copy(alpha = 0.05f + r.nextFloat() * 0.35f)
        val radius = r.nextFloat() * 1.6f + 0.4f
        val x = r.nextFloat() * w
        val y = r.nextFloat() * h
        drawCircle(color, radius = radius, center = Offset(x, y))
    }
}
