/*
 * Shows verification tiers in Compose: a per-user badge, a full card for the caller's own tier, a
 * ten-disc path drawing and a one-off celebration overlay. loadTier turns directory results into a
 * TierLoad, and TierCard renders that state. The card reloads only by bumping its retry counter,
 * which the Failed retry button and a successful leaderboard toggle both do. Each successful load
 * compares the earned tier with the last tier stored in TierPrefs; when
 * VerificationTiers.shouldCelebrate agrees, it sets a value that overlays TierCelebration until
 * onDone clears it. TierPath and TierCelebration both cut back their motion when reduced motion is
 * on.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayException
import com.renvotro.midnightmessenger.signalpilot.VerificationTiers
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.AppHaptics
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The tier disc for a user. A thin wrapper over [TierBadge] that asks the server for the tier
 * and draws nothing until it answers, never guessing at 0.
 */
@Composable
fun TierMark(username: String, size: Dp = 16.dp, onClick: (() -> Unit)? = null) {
    // Keyed on username, so switching users resets the value to null and hides the badge until the
    // new answer arrives.
    var tier by remember(username) { mutableStateOf<Int?>(null) }
    // Runs once per username. If tierOf yields null, tier stays null and the badge stays hidden.
    LaunchedEffect(username) { tier = SignalMessaging.tierOf(username) }
    // Returns early while there is no answer, so nothing is drawn, not even a placeholder.
    val t = tier ?: return
    // The click modifier is added only when a handler is given, so a badge without onClick gets no
    // click behaviour.
    TierBadge(t, size, if (onClick != null) Modifier.clickable { onClick() } else Modifier)
}

/**
 * Maps a directory failure to a user-facing line: Tor not connecting or no network, rate
 * limiting, otherwise the messaging layer's own description, falling back to a generic line.
 */
fun tierProblem(context: Context, error: Throwable?): String =
    when ((error as? RelayException)?.code) {
        "network_unavailable" ->
            if (SignalMessaging.torNotConnecting()) context.getString(R.string.notif_err_tor_not_connecting)
            else context.getString(R.string.prof_rank_err_network)
        "rate_limited" -> context.getString(R.string.prof_rank_err_rate_limited)
        else -> error?.let { SignalMessaging.describe(it) } ?: context.getString(R.string.prof_rank_err_generic)
    }

/**
 * Loads the caller's own tier. A failed tier call ends as Failed with a message from tierProblem,
 * and a null tier means NotOnServer. The connections call is made only after the tier call
 * succeeds with a value.
 */
suspend fun loadTier(context: Context): TierLoad {
    // getOrElse is inline, so the return inside its lambda leaves loadTier itself with the Failed
    // result.
    val mine = SignalMessaging.directoryCall { it.tierMe() }.getOrElse {
        return TierLoad.Failed(tierProblem(context, it))
    }
    if (mine == null) {
        // Not on the server: nothing to rank.
        return TierLoad.NotOnServer
    }
    // A failed connections fetch is not a failure of the card; the connections line just doesn't render.
    val connections = SignalMessaging.directoryCall { it.connectionsMe() }.getOrNull()
    // Publishes the unlocked packs as a set to shared state. This happens only on a successful
    // load, so Failed and NotOnServer leave the previous value in place.
    SignalMessaging.unlockedRankPacks.value = mine.unlockedPacks.toSet()
    // connections may be null here, and TierCard then skips the connections line.
    return TierLoad.Loaded(mine, connections)
}

/** What this step needs, and where you stand on it; null once the step is done. */
@Composable
fun tierNeedLine(step: VerificationTiers.Step): String? {
    // Finished steps give null, so the caller appends nothing after the step text.
    if (step.done) return null
    // The first matching shape wins: a have/need count, then day targets, then invites.
    return when {
        // Passes have first, then need, into the count string.
        step.need != null && step.have != null ->
            stringResource(R.string.ver_need_count, step.have!!, step.need!!)
        // Both day counts are clamped to their targets. With days 40 and needDays 30 the line
        // shows 30 of 30. Missing active-day fields read as 0.
        step.needDays != null && step.days != null ->
            stringResource(
                R.string.ver_need_days,
                minOf(step.days!!, step.needDays!!), step.needDays!!,
                minOf(step.activeDays ?: 0, step.needActiveDays ?: 0), step.needActiveDays ?: 0,
            )
        // Invites are clamped the same way, and a missing invites count reads as 0.
        step.needInvites != null ->
            stringResource(R.string.ver_need_invites, minOf(step.invites ?: 0, step.needInvites!!), step.needInvites!!)
        else -> null
    }
}

/**
 * The tier card: the emblem, the path toward the next tier, the next step, confirmed
 * connections, the leaderboard visibility switch and the connection-meter line.
 */
@Composable
fun TierCard(
    onOpenLeaderboard: () -> Unit,
    onOpenCenter: (() -> Unit)? = null,
    modifier: Modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
) {
    // Used both to load the tier and to build error text inside callbacks.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as Loading. LaunchedEffect replaces it with the loadTier result, and the Failed retry
    // button resets it.
    var ui by remember { mutableStateOf<TierLoad>(TierLoad.Loading) }
    // Each increment reruns the LaunchedEffect keyed on it; this is the card's only reload
    // trigger.
    val retryState = remember { mutableStateOf(0) }
    var retry by retryState
    // Disables the switch while a setLeaderboard call is in flight, so toggles cannot overlap.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Holds the last switch failure. It is cleared only when the switch is toggled again, so it
    // survives reloads.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Holds the tier to celebrate; while non-null, the overlay is drawn over the card.
    var celebrate by remember { mutableStateOf<Int?>(null) }
    var showDialog by remember { mutableStateOf(false) }

    // Comes from a shared store, so the meter row updates apart from the tier load.
    val meter by ConnectionMeterStore.status.collectAsState()

    // Runs on first composition and on every retry change. A reload triggered by the switch does
    // not reset ui to Loading, so the old card stays until the new result replaces it.
    LaunchedEffect(retry) {
        TierPrefs.forgetLivePhoto(context)
        ui = loadTier(context)
        val mine = (ui as? TierLoad.Loaded)?.mine
        if (mine != null) {
            val earn = mine.tier
            // Compares against the tier stored by the previous load before that stored value is
            // overwritten.
            if (VerificationTiers.shouldCelebrate(earn, TierPrefs.lastShown(context))) celebrate = earn
            // Stored after every successful load, so the next load compares against this tier.
            TierPrefs.setLastShown(context, earn)
        }
    }

    // The Box lets the celebration overlay stack on top of the column.
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Box {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val loaded = ui as? TierLoad.Loaded
                Row(
                    modifier = if (onOpenCenter != null) Modifier.clickable { onOpenCenter() } else Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Reads 0 both before data arrives and when the server reports tier 0.
                    val earn = loaded?.mine?.tier ?: 0
                    if (earn >= 1) TierBadge(earn, size = 56.dp, glow = 0.6f) else TierBadge(1, size = 56.dp, locked = true)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.ver_tier_title), fontWeight = FontWeight.SemiBold, fontSize = AppType.bodyLarge)
                        // A Loaded result with tier 0 shows the same checking line as Loading.
                        // Tier 4 passes 4, 10 and tier 4's name.
                        val sub = when (val current = ui) {
                            is TierLoad.Loaded -> if (current.mine.tier >= 1) stringResource(R.string.ver_tier_of, current.mine.tier, 10, stringResource(TierArt.nameRes(current.mine.tier))) else stringResource(R.string.prof_checking)
                            TierLoad.Loading -> stringResource(R.string.prof_checking)
                            TierLoad.NotOnServer -> stringResource(R.string.ver_not_on_server_short)
                            is TierLoad.Failed -> stringResource(R.string.prof_rank_unavailable_short)
                        }
                        Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.bodySmall)
                    }
                    // Contributors who operate a loft get the keeper badge beside the emblem.
                    if (loaded?.mine?.step("contributor")?.operator == true) {
                        LoftKeeperBadge(size = 34.dp, label = stringResource(R.string.ver_c_keeper_badge))
                        Spacer(Modifier.width(6.dp))
                    }
                    // The spinner appears only while ui is Loading.
                    if (ui is TierLoad.Loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }

                when (val current = ui) {
                    is TierLoad.Loaded -> {
                        val mine = current.mine
                        // A null next step means every tier is reached.
                        val next = mine.nextStep
                        // With no next step, progress is 0. TierPath then tints the whole road
                        // only at tier 10 or above.
                        TierPath(mine.tier, nextProgress = next?.progress ?: 0f)
                        if (next != null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A locked preview of the next disc.
                                TierBadge(next.tier, 28.dp, locked = true)
                                Spacer(Modifier.width(8.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(stringResource(R.string.ver_next_title, next.tier, stringResource(TierArt.nameRes(next.tier))), fontWeight = FontWeight.Medium, fontSize = AppType.bodyMedium)
                                    // The step text is shown alone, or joined to the need line by
                                    // " · " when tierNeedLine returns one.
                                    val need = stringResource(TierArt.stepRes(next.tier)) + (tierNeedLine(next)?.let { " · $it" } ?: "")
                                    Text(need, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.bodySmall)
                                }
                            }
                        } else {
                            Text(stringResource(R.string.ver_all_reached), fontWeight = FontWeight.Medium, fontSize = AppType.bodyMedium)
                        }

                        // Confirmed connections, plus the pending count when there is one.
                        val conn = current.connections
                        if (conn != null) {
                            // The count is passed twice: once to pick the plural form, once as the
                            // format argument.
                            val confirmed = pluralStringResource(R.plurals.prof_rank_confirmed_connections, conn.confirmed, conn.confirmed)
                            // With pending at 0 nothing is appended.
                            val waiting = if (conn.pending > 0) " · ${stringResource(R.string.prof_rank_waiting, conn.pending)}" else ""
                            Text("$confirmed$waiting", fontSize = AppType.bodySmall)
                        }

                        // The percentile is shown only while on the leaderboard, dated when the server gives a snapshot day.
                        mine.percentile?.takeIf { mine.leaderboard }?.let { p ->
                            val text = mine.snapshotDay?.let { day ->
                                stringResource(R.string.prof_rank_percentile_dated, p, day)
                            } ?: stringResource(R.string.prof_rank_percentile, p)
                            Text(
                                text,
                                color = MaterialTheme.colorScheme.primary, fontSize = AppType.bodySmall, fontWeight = FontWeight.Medium,
                            )
                        }
                        // Leaderboard visibility switch.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(stringResource(R.string.prof_rank_show_on_board), fontSize = AppType.bodyMedium)
                                Text(
                                    stringResource(R.string.prof_rank_show_on_board_note), color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = AppType.labelMedium,
                                )
                            }
                            // checked mirrors the server value and is never flipped locally. It
                            // changes only when the reload after a successful call returns a new
                            // value; on failure it stays and the error line appears.
                            Switch(
                                checked = mine.leaderboard,
                                enabled = !busy,
                                onCheckedChange = { on ->
                                    busy = true
                                    error = null
                                    // Success reloads the whole card through retry rather than
                                    // patching mine; the switch is re-enabled after either outcome.
                                    scope.launch { toggleLeaderboard(on, context, retryState, errorState, busyState) }
                                },
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            OutlinedButton(onClick = onOpenLeaderboard) { Text(stringResource(R.string.prof_rank_open_leaderboard)) }
                            // Absent where the caller already is the verification center.
                            if (onOpenCenter != null) {
                                OutlinedButton(onClick = onOpenCenter) { Text(stringResource(R.string.ver_open_center)) }
                            }
                        }
                    }
                    TierLoad.NotOnServer -> {
                        Text(stringResource(R.string.ver_not_on_server), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.bodySmall)
                        if (onOpenCenter != null) OutlinedButton(onClick = onOpenCenter) { Text(stringResource(R.string.ver_open_center)) }
                    }
                    is TierLoad.Failed -> {
                        Text(stringResource(R.string.prof_rank_failed_note, current.message), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.bodySmall)
                        // Setting Loading first brings back the spinner and hides the failure text
                        // before the reload starts.
                        TextButton(onClick = {
                            ui = TierLoad.Loading
                            retry++
                        }) { Text(stringResource(R.string.prof_rank_retry)) }
                    }
                    // While loading, only the header row and its spinner show.
                    TierLoad.Loading -> Unit
                }

                // Shown in every state, beneath whatever body the current state draws.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.labelMedium) }

                // Connection-meter state; tapping opens the explainer dialog.
                HorizontalDivider()
                // The whole row is the tap target for the explainer.
                Row(
                    Modifier.fillMaxWidth().clickable { showDialog = true },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val status = meter
                    // When measuring is 0, only the none line is used and ready is ignored. With
                    // measuring 2 and ready 1, the text is the measuring plural, then " · " and
                    // the ready line, then a full stop.
                    val activity = if (status.measuring == 0) {
                        stringResource(R.string.prof_meter_none)
                    } else {
                        pluralStringResource(R.plurals.prof_meter_measuring, status.measuring, status.measuring) +
                            (if (status.ready > 0) " · " + stringResource(R.string.prof_meter_ready, status.ready) else "") + "."
                    }
                    // Within this row, scope is the text suffix, not the coroutine scope declared
                    // above.
                    val scope = status.notOnServer.let { if (it) " " + stringResource(R.string.prof_meter_not_on_server) else "" }
                    Text(activity + scope, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.labelMedium)
                    Text(stringResource(R.string.prof_meter_how), color = MaterialTheme.colorScheme.primary, fontSize = AppType.labelMedium)
                }
            }
            // matchParentSize lets the overlay cover the card without changing its size. onDone
            // clears celebrate, which removes the overlay.
            celebrate?.let { TierCelebration(it, Modifier.matchParentSize()) { celebrate = null } }
        }
    }
    // Drawn outside the Surface, so the dialog does not depend on the card's layout.
    if (showDialog) {
        AppAlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = { TextButton(onClick = { showDialog = false }) { Text(stringResource(android.R.string.ok)) } },
            title = { Text(stringResource(R.string.prof_meter_how)) },
            text = { Text(stringResource(R.string.prof_meter_explain)) },
        )
    }
}

/** Where disc i (0-based) sits on the path across a [w] by [h] canvas. */
private fun pathPoint(i: Int, w: Float, h: Float): Offset =
    Offset(w * (0.06f + 0.88f * i / 9f), h * (0.5f + 0.28f * sin(i * 0.9f)))

/**
 * A path through the ten tier discs: the earned stretch is tinted, a marker travels along it,
 * the next disc pulses and carries a progress ring. Under reduced motion nothing moves.
 */
@Composable
fun TierPath(tier: Int, nextProgress: Float, modifier: Modifier = Modifier) {
    val reduceMotion = rememberReducedMotion()
    // One transition drives both animations. It keeps running under reduced motion, but the draw
    // code then ignores its values.
    val transition = rememberInfiniteTransition(label = "tierPath")
    // Runs 0 to 1 linearly over 2600 ms and restarts, moving the marker from the path start to the
    // tinted end.
    val travel by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart),
        label = "travel",
    )
    // A slow pulse on the next disc.
    val beat by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1400), RepeatMode.Reverse),
        label = "pulse",
    )
    // Colour of the untinted road beneath everything else.
    val road = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f)
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The spoken description gives the tier out of 10.
    val a11y = stringResource(R.string.ver_path_cd, tier, 10)
    Canvas(
        modifier
            .fillMaxWidth()
            .height(96.dp)
            // One image for assistive tech rather than ten separate discs.
            .clearAndSetSemantics { contentDescription = a11y },
    ) {
        val w = size.width
        val h = size.height
        // Mirror the road under RTL so the path follows the layout direction.
        val pts = (0 until 10).map {
            // Each disc is spaced 0.88/9 of the width apart, starting at 6% of the width. The
            // vertical position follows a sine of the index, reaching up to 28% of the height
            // either side of the middle.
            val p = pathPoint(it, w, h)
            // Mirrors only x, so the wave shape stays the same.
            if (rtl) Offset(w - p.x, p.y) else p
        }
        val path = Path().apply {
            moveTo(pts[0].x, pts[0].y)
            for (i in 1 until pts.size) {
                val a = pts[i - 1]
                val b = pts[i]
                val midX = (a.x + b.x) / 2f
                // Both control points sit at the midpoint x and take the endpoints' y. Each curve
                // therefore leaves and arrives level, making a smooth S between neighbouring
                // discs.
                cubicTo(midX, a.y, midX, b.y, b.x, b.y)
            }
        }
        // Draws the full road first so the tint can be laid over it.
        drawPath(path, road, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round))

        // Tint the stretch already covered, up to the progress toward the next disc.
        if (tier >= 1) {
            // Measures the road so a length fraction can be cut out of it.
            val measure = PathMeasure()
            measure.setPath(path, false)
            val totalLen = measure.length
            // Tier 10 or above tints the whole road. Below that, the nine gaps are treated as
            // equal shares of the length: tier 3 at progress 0.5 tints (2 + 0.5) / 9, about 28% of
            // the length.
            val full = if (tier >= 10) totalLen
                else totalLen * ((tier - 1) + nextProgress.coerceIn(0f, 1f)) / 9f
            val partial = Path()
            // Copies the first full pixels of the road into partial, starting with a move to its
            // first point.
            measure.getSegment(0f, full, partial, true)
            // The gradient runs from the tier-1 colour to the current tier's colour, with the tier
            // capped at 10. Under RTL it is reversed, so the tier-1 colour stays at the road's
            // start on the right.
            val stops = listOf(TierArt.color(1), TierArt.color(tier.coerceAtMost(10))).let { if (rtl) it.reversed() else it }
            // Soft wide glow under the tinted stroke.
            drawPath(
                partial,
                Brush.horizontalGradient(stops),
                alpha = 0.35f,
                style = Stroke(width = 9.dp.toPx(), cap = StrokeCap.Round),
            )
            // The thin opaque stroke on top of the glow.
            drawPath(
                partial,
                Brush.horizontalGradient(stops),
                alpha = 1f,
                style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
            )

            // The travelling marker, only when motion is allowed.
            if (!reduceMotion && full > 0f) {
                // The marker loops over the tinted length only. With full at 300 px and travel at
                // 0.5, it sits 150 px along the road.
                val pos = measure.getPosition(travel * full)
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color.White, Color.White.copy(alpha = 0f)),
                        center = pos, radius = 8.dp.toPx(),
                    ),
                    radius = 8.dp.toPx(),
                    center = pos,
                )
            }
        }

        // The discs: earned ones lit, the next one larger and pulsing with a progress ring, the rest locked.
        pts.forEachIndexed { i, p ->
            val tierN = i + 1
            // At tier 10 no disc matches tier + 1, so there is no pulsing disc and no ring.
            val isNext = tierN == tier + 1
            val earned = tierN <= tier
            // The next disc is 30 dp against 24 dp for the rest. The pulse scales it by up to 6%,
            // for 31.8 dp at the peak, and not at all under reduced motion.
            val sizePx = (if (isNext) 30.dp else 24.dp).toPx() * (if (isNext && !reduceMotion) beat * 0.06f + 1f else 1f)
            val half = sizePx / 2f
            // Shifts the origin so the square badge is centred on its path point.
            translate(p.x - half, p.y - half) {
                // Earned discs are drawn unlocked with accent 0.5; all others are locked with
                // accent 0.
                drawIntoBadge(sizePx) { drawTierBadge(tierN, !earned, if (earned) 0.5f else 0f) }
                // No ring is drawn until some progress exists.
                if (isNext && nextProgress > 0f) {
                    // The ring is 4 dp wider than the disc and offset by -2 dp, so it surrounds
                    // the disc evenly.
                    val ring = sizePx + 4.dp.toPx()
                    drawArc(
                        color = TierArt.color(tierN),
                        startAngle = -90f,
                        sweepAngle = nextProgress.coerceIn(0f, 1f) * 360f,
                        useCenter = false,
                        topLeft = Offset(-2.dp.toPx(), -2.dp.toPx()),
                        size = Size(ring, ring),
                        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
                    )
                }
            }
        }
    }
}

/** Runs [block] with the draw size temporarily set to a [side] square, so the badge art lays out at disc size. */
private inline fun DrawScope.drawIntoBadge(side: Float, block: DrawScope.() -> Unit) {
    // The canvas size is saved so it can be put back after the badge art runs.
    val saved = drawContext.size
    drawContext.size = Size(side, side)
    try {
        block()
    } finally {
        // Restoring in finally keeps later discs and rings drawing against the full canvas, even
        // if block throws.
        drawContext.size = saved
    }
}

/** Marks a newly reached tier: a haptic, a burst of motes and a fading-in "reached" line, then [onDone]. */
@Composable
fun TierCelebration(tier: Int, modifier: Modifier = Modifier, onDone: () -> Unit) {
    val reduceMotion = rememberReducedMotion()
    // The host view is the source for the haptic.
    val haptic = LocalView.current
    // One 0-to-1 value drives both the motes and the fade-in of the line.
    val burst = remember { Animatable(0f) }
    // The motes, precomputed once per tier: direction, reach factor and colour kind.
    val motes = remember(tier) {
        // 28 motes, each with an angle from 0 to 6.283 radians, a reach factor from 0.5 to 1.0,
        // and a colour kind of 0, 1 or 2.
        List(28) { Triple(Random.nextFloat() * 6.283f, 0.5f + Random.nextFloat() * 0.5f, Random.nextInt(3)) }
    }
    // The same text serves as the spoken description and the visible line.
    val cd = stringResource(R.string.ver_reached, tier, stringResource(TierArt.nameRes(tier)))
    // Keyed on tier. The sequence runs the haptic, then the burst, then a hold, then onDone.
    LaunchedEffect(tier) {
        AppHaptics.perform(haptic, AppHaptic.SUCCESS)
        // Reduced motion runs a shorter animation.
        burst.animateTo(1f, tween(if (reduceMotion) 900 else 1800, easing = LinearEasing))
        // Holds 1200 ms after the burst ends so the line stays readable. The overlay lasts about 3
        // s in all, or 2.1 s under reduced motion.
        delay(1200)
        // The caller uses this to clear its celebrate state and remove the overlay.
        onDone()
    }
    Box(modifier.semantics(mergeDescendants = false) { contentDescription = cd }, contentAlignment = Alignment.TopStart) {
        // Reduced motion skips the burst; the line below still appears.
        if (!reduceMotion) {
            Canvas(Modifier.matchParentSize()) {
                // Reading burst.value inside the Canvas redraws the motes on every animation
                // frame.
                val t = burst.value
                // Origin: the centre of the card's 56dp emblem inside its 16dp padding.
                val origin = Offset(16.dp.toPx() + 28.dp.toPx(), 16.dp.toPx() + 28.dp.toPx())
                // On a card whose smaller side is 200 px, spread is 110 px. A mote with depth 0.7
                // at t 0.5 then sits 38.5 px out.
                val spread = size.minDimension * 0.55f
                for ((theta, depth, kind) in motes) {
                    val reach = spread * depth * t
                    val x = origin.x + cos(theta) * reach
                    val y = origin.y + sin(theta) * reach
                    // Kind 0 takes the tier colour, kind 1 white and kind 2 violet.
                    val base = when (kind) { 0 -> TierArt.color(tier); 1 -> Color.White; else -> TierArt.VIOLET }
                    // Each mote fades to transparent and shrinks to half its 3 dp radius by the
                    // end.
                    drawCircle(
                        color = base.copy(alpha = (1f - t).coerceIn(0f, 1f)),
                        radius = 3.dp.toPx() * (1f - 0.5f * t),
                        center = Offset(x, y),
                    )
                }
            }
        }
        // The line fades in over the first quarter of the animation.
        val shown = (burst.value * 4f).coerceIn(0f, 1f)
        // Opacity is burst times 4, capped at 1: at t 0.1 it is 0.4, and it is fully opaque from t
        // 0.25. Under reduced motion burst still animates, so the line fades in too.
        Surface(Modifier.align(Alignment.Center).padding(8.dp).alpha(shown), shape = RoundedCornerShape(50), color = TierArt.MEDALLION_BOTTOM.copy(alpha = 0.92f)) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A small disc of the new tier sits beside the reached line.
                TierBadge(tier, size = 24.dp)
                Spacer(Modifier.width(8.dp))
                Text(cd, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = AppType.bodyMedium)
            }
        }
    }
}
