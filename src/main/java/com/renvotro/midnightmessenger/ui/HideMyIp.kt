/*
 * Builds the Compose UI for the "Hide my IP" setting and the small markers that show its state.
 * Every composable here reads `HideIp.mode`, `TorController.status` and
 * `CellTunnelController.status` through `collectAsState`, so each one recomposes whenever any of
 * these flows emits. `HideIpIcon` uses the mode to choose between `OnionRings` (Tor) and
 * `CellHops` (cell tunnel). `HideMyIpRow` puts that marker, a status line, three `HideIpOption`
 * radios, `TorConnectingBanner` and mode-specific notes together. User input goes back out only
 * through `HideIp.setMode` and the two controllers' `retry`/`refresh` calls, while
 * `rememberCallDirectInstead` and `HideIpTroubleNote` add confirmation and help dialogs.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.privacy.CellTunnelController
import com.renvotro.midnightmessenger.privacy.CellTunnelStatus
import com.renvotro.midnightmessenger.privacy.HideIp
import com.renvotro.midnightmessenger.privacy.HideIpMode
import com.renvotro.midnightmessenger.privacy.HideIpProblem
import com.renvotro.midnightmessenger.privacy.TorController
import com.renvotro.midnightmessenger.privacy.TorStatus
import com.renvotro.midnightmessenger.signal.CommunityTag

/** Three tiny rings; they spin while connecting and the innermost one tracks the progress. */
@Composable
fun OnionRings(
    status: TorStatus,
    modifier: Modifier = Modifier,
    size: Dp = 26.dp,
) {
    val c = MaterialTheme.colorScheme
    val reduceMotion = LocalAppearancePreferences.current.reduceMotion
    val connecting = status is TorStatus.Connecting
    // The rings turn only while connecting with reduce-motion off. In every other case `spin`
    // stays 0f, and the infinite transition is not created at all.
    val spin = if (connecting && !reduceMotion) {
        val transition = rememberInfiniteTransition(label = "onion")
        // Goes from 0 to 360 in 2400 ms with linear easing and restarts, so each ring makes one
        // full turn every 2.4 seconds at a steady speed.
        val t by transition.animateFloat(
            initialValue = 0f, targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(2400, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "spin",
        )
        t
    } else 0f
    // Off uses a half-transparent `onSurfaceVariant`, Failed uses the error colour, and every
    // other status (Connecting, Connected, ...) uses `primary`.
    val color = when {
        status == TorStatus.Off -> c.onSurfaceVariant.copy(alpha = 0.5f)
        status is TorStatus.Failed -> c.error
        else -> c.primary
    }
    // Converts percent to a 0..1 fraction, so Connecting at 40 gives 0.4. It is read only in the
    // connecting branch of the drawing below.
    val progress = when (status) {
        is TorStatus.Connecting -> status.percent / 100f
        is TorStatus.Connected -> 1f
        else -> 0f
    }
    // The same localized status text becomes the canvas's content description, so screen readers
    // announce what the rings show.
    val label = HideMyIpText.localizedTorStatus(LocalContext.current, status)
    Canvas(modifier.size(size).semantics { contentDescription = label }) {
        // Stroke width and ring spacing scale with the shorter side, while the ring sizes use the
        // full width and height, so a non-square canvas draws ellipses.
        val s = this.size.minDimension
        val stroke = Stroke(width = s * 0.08f, cap = StrokeCap.Round)
        for (i in 0..2) {
            // Each ring moves inward by 17% of `s` per step, plus half a stroke so the stroke
            // stays inside the canvas. At s = 26 px the stroke is 2.08 and the insets are 1.04,
            // 5.46 and 9.88, so the innermost ring is about 6.24 px across.
            val inset = s * 0.17f * i + stroke.width / 2
            val topLeft = Offset(inset, inset)
            val arcSize = Size(this.size.width - inset * 2, this.size.height - inset * 2)
            // While connecting, each ring gets a faint full track at 25% alpha with a coloured arc
            // on top. Otherwise all three are drawn as solid circles in the status colour.
            if (connecting) {
                drawArc(
                    color = color.copy(alpha = 0.25f), startAngle = 0f, sweepAngle = 360f,
                    useCenter = false, topLeft = topLeft, size = arcSize, style = stroke,
                )
                // The innermost ring's sweep follows progress, with a floor of 5% (18°) so 0%
                // still shows a dot. For example, 40% gives 144°. The outer two rings are fixed
                // 110° arcs.
                val sweep = if (i == 2) 360f * progress.coerceAtLeast(0.05f) else 110f
                // Rings 0 and 2 turn with `spin` and ring 1 turns against it. The −90° moves the
                // start from drawArc's 3 o'clock to 12 o'clock.
                drawArc(
                    color = color, startAngle = (if (i % 2 == 0) spin else -spin) - 90f,
                    sweepAngle = sweep, useCenter = false, topLeft = topLeft,
                    size = arcSize, style = stroke,
                )
            } else {
                drawArc(
                    color = color, startAngle = 0f, sweepAngle = 360f,
                    useCenter = false, topLeft = topLeft, size = arcSize, style = stroke,
                )
            }
        }
    }
}

/** Two dots joined by a line, coloured by the cell tunnel status. */
@Composable
fun CellHops(
    status: CellTunnelStatus,
    modifier: Modifier = Modifier,
    size: Dp = 26.dp,
) {
    val c = MaterialTheme.colorScheme
    // Failed and NeedsCell both use the error colour. Off is dimmed and On uses `primary`.
    val color = when (status) {
        CellTunnelStatus.Off -> c.onSurfaceVariant.copy(alpha = 0.5f)
        is CellTunnelStatus.Failed, CellTunnelStatus.NeedsCell -> c.error
        is CellTunnelStatus.On -> c.primary
    }
    val label = HideMyIpText.localizedCellsStatus(LocalContext.current, status)
    Canvas(modifier.size(size).semantics { contentDescription = label }) {
        val s = this.size.minDimension
        val strokeWidth = s * 0.08f
        // `inset` (17% of `s`) is both the dot radius and the horizontal margin unit.
        val inset = s * 0.17f
        // Dot `a` sits low on the left (70% of the height) and `b` sits high on the right (30%).
        // Each is 1.2 insets from its side edge, so at s = 26 that is about 5.3 px.
        val a = Offset(inset * 1.2f, this.size.height * 0.70f)
        val b = Offset(this.size.width - inset * 1.2f, this.size.height * 0.30f)
        // The line is drawn first, so the two dots are painted over its ends.
        drawLine(color, a, b, strokeWidth = strokeWidth, cap = StrokeCap.Round)
        drawCircle(color, inset, a)
        drawCircle(color, inset, b)
    }
}

/** The right marker for whatever is protecting the IP right now. */
@Composable
fun HideIpIcon(size: Dp) {
    // Only the status flow of the active mode is collected. OFF and TOR both show the rings driven
    // by Tor status.
    val mode by HideIp.mode.collectAsState()
    if (mode == HideIpMode.CELLS) {
        val status by CellTunnelController.status.collectAsState()
        CellHops(status = status, size = size)
    } else {
        val status by TorController.status.collectAsState()
        OnionRings(status = status, size = size)
    }
}

/**
 * The "Hide my IP" setting: the current status, plus a choice between the cell
 * tunnel, off and Tor, with details for the chosen one.
 */
@Composable
fun HideMyIpRow() {
    val context = LocalContext.current
    val mode by HideIp.mode.collectAsState()
    val status by TorController.status.collectAsState()
    val cellStatus by CellTunnelController.status.collectAsState()
    val cells by CellTunnelController.cells.collectAsState()
    // Recomputed from the current cells value on every recomposition, so it follows each emission
    // of `CellTunnelController.cells`.
    val cellsUsable = CellTunnelController.usable(cells)
    // The `Unit` key makes `refresh()` run once when this row enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { CellTunnelController.refresh() }
    val c = MaterialTheme.colorScheme

    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(
            Modifier.settingHelpHold("hide_ip").fillMaxWidth().heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HideIpIcon(size = 24.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.you_hideip_label), color = c.onSurface)
                // Only the selected mode's failure turns the status text red. NeedsCell counts as
                // a failure for cells, and a Tor failure while CELLS is selected does not count.
                val failed = (mode == HideIpMode.TOR && status is TorStatus.Failed) ||
                    (mode == HideIpMode.CELLS &&
                        (cellStatus is CellTunnelStatus.Failed || cellStatus == CellTunnelStatus.NeedsCell))
                // The status text is set in semibold only when the selected mode is actually up.
                val on = (mode == HideIpMode.TOR && status is TorStatus.Connected) ||
                    (mode == HideIpMode.CELLS && cellStatus is CellTunnelStatus.On)
                Text(
                    HideMyIpText.localizedStatus(context, mode, status, cellStatus),
                    color = if (failed) c.error else c.onSurfaceVariant,
                    fontSize = AppType.labelMedium,
                    fontWeight = if (on) FontWeight.SemiBold else null,
                )
            }
            SettingHelpButton("hide_ip")
        }
        Column(Modifier.padding(start = 26.dp, top = 4.dp).selectableGroup()) {
            // The summary switches to the needs-cell text only when cells are unusable and not
            // selected. The option stays enabled while it is selected, so the current choice is
            // never greyed out.
            HideIpOption(
                title = stringResource(R.string.you_hideip_cells_title),
                summary = stringResource(
                    if (!cellsUsable && mode != HideIpMode.CELLS) R.string.you_hideip_needs_cell
                    else R.string.you_hideip_cells_summary
                ),
                selected = mode == HideIpMode.CELLS,
                enabled = cellsUsable || mode == HideIpMode.CELLS,
                recommended = true,
            ) { HideIp.setMode(context, HideIpMode.CELLS) }
            // Off and Tor are always enabled.
            HideIpOption(
                title = stringResource(R.string.state_off),
                summary = stringResource(R.string.you_hideip_off_summary),
                selected = mode == HideIpMode.OFF,
                enabled = true,
            ) { HideIp.setMode(context, HideIpMode.OFF) }
            HideIpOption(
                title = stringResource(R.string.you_hideip_tor_title),
                summary = stringResource(R.string.you_hideip_tor_summary),
                selected = mode == HideIpMode.TOR,
                enabled = true,
            ) { HideIp.setMode(context, HideIpMode.TOR) }
        }
        // While the chosen way is not up yet: its progress, and Retry once it has failed.
        TorConnectingBanner()
        if (mode == HideIpMode.TOR) {
            Text(
                stringResource(R.string.you_hideip_detail),
                modifier = Modifier.padding(start = 38.dp),
                color = c.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
            Text(
                stringResource(R.string.you_hideip_tor_wait),
                modifier = Modifier.padding(start = 38.dp, top = 4.dp),
                color = c.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
        if (mode == HideIpMode.CELLS) {
            Text(
                stringResource(R.string.you_hideip_cells_detail),
                modifier = Modifier.padding(start = 38.dp),
                color = c.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
            // Both strings are joined with a single space into one paragraph.
            Text(
                stringResource(R.string.you_hideip_cells_wait) + " " +
                    stringResource(R.string.you_hideip_cells_call_note),
                modifier = Modifier.padding(start = 38.dp, top = 4.dp),
                color = c.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
    }
}

/** One radio option of the "Hide my IP" choice; selecting it again does nothing. */
@Composable
private fun HideIpOption(
    title: String,
    summary: String,
    selected: Boolean,
    enabled: Boolean,
    recommended: Boolean = false,
    onSelect: () -> Unit,
) {
    val c = MaterialTheme.colorScheme
    // The whole row is the radio target: the `RadioButton` gets a null `onClick` and only mirrors
    // `selected`. Tapping an already selected row does not call `onSelect`.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(
            selected = selected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = { if (!selected) onSelect() },
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f).padding(vertical = 4.dp)) {
            // Disabled titles drop to 45% alpha and disabled summaries to 75% of their colour.
            val titleColor = if (enabled) c.onSurface else c.onSurface.copy(alpha = 0.45f)
            if (recommended) {
                // `FlowRow` lets the recommended tag wrap below the title when the width is too
                // narrow for both.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(title, Modifier.align(Alignment.CenterVertically), color = titleColor)
                    CommunityTag(stringResource(R.string.you_hideip_recommended))
                }
            } else {
                Text(title, color = titleColor)
            }
            Text(
                summary,
                color = c.onSurfaceVariant.copy(alpha = if (enabled) 1f else 0.75f),
                fontSize = AppType.labelMedium,
            )
        }
    }
}

/**
 * Banner shown while the chosen way of hiding the IP is not up yet, with a
 * retry once it has failed.
 */
@Composable
fun TorConnectingBanner() {
    val context = LocalContext.current
    // `chain` is the current mode. CELLS gets its own banner, and any other mode falls through to
    // the Tor banner.
    val chain by HideIp.mode.collectAsState()
    val status by TorController.status.collectAsState()
    val cellStatus by CellTunnelController.status.collectAsState()

    if (chain == HideIpMode.CELLS) {
        // In cells mode the banner shows only for Failed or NeedsCell.
        if (cellStatus !is CellTunnelStatus.Failed && cellStatus != CellTunnelStatus.NeedsCell) return
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CellHops(status = cellStatus, size = 18.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                HideMyIpText.localizedCellsStatus(context, cellStatus),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.bodySmall,
            )
            // Retry appears only for Failed, not for NeedsCell.
            if (cellStatus is CellTunnelStatus.Failed) {
                TextButton(onClick = { CellTunnelController.retry() }) {
                    Text(stringResource(R.string.you_hideip_cells_retry))
                }
            }
        }
        // This return keeps the Tor banner from also showing in cells mode.
        return
    }

    // The Tor banner is hidden when Tor is Off or Connected, and shown for Connecting, Failed and
    // any other status.
    if (status is TorStatus.Off || status is TorStatus.Connected) return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OnionRings(status = status, size = 18.dp)
        Spacer(Modifier.width(10.dp))
        // The wait note is added only while connecting. A failure shows just the status text and
        // the Retry button.
        Text(
            HideMyIpText.localizedTorStatus(context, status) +
                if (status is TorStatus.Connecting) " " +
                    stringResource(R.string.you_hideip_wait_for_tor) else "",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.bodySmall,
        )
        if (status is TorStatus.Failed) {
            // Unlike the cell tunnel's `retry()`, Tor's retry takes the context.
            TextButton(onClick = { TorController.retry(context) }) {
                Text(stringResource(R.string.you_hideip_retry))
            }
        }
    }
}

/**
 * Puts [action] behind a confirmation dialog. The returned function only opens
 * the dialog; [action] runs once the user confirms.
 */
@Composable
fun rememberCallDirectInstead(action: () -> Unit): () -> Unit {
    // Uses `remember` rather than a saveable state, so an open dialog survives recomposition but
    // not the activity being recreated.
    var ask by remember { mutableStateOf(false) }
    if (ask) {
        // Dismissing or cancelling closes the dialog without running `action`. Confirming closes
        // it first and then runs `action`.
        AppAlertDialog(
            onDismissRequest = { ask = false },
            title = { Text(stringResource(R.string.phone_direct_title)) },
            text = { Text(stringResource(R.string.phone_direct_body)) },
            confirmButton = {
                TextButton(onClick = {
                    ask = false
                    action()
                }) { Text(stringResource(R.string.phone_direct_confirm)) }
            },
            dismissButton = { TextButton(onClick = { ask = false }) { Text(stringResource(R.string.btn_cancel)) } },
        )
    }
    // Callers get a lambda that only sets `ask`. The dialog then appears on the next
    // recomposition.
    return { ask = true }
}

/**
 * One quiet line saying, in plain words, what is hiding the IP right now, next
 * to the matching marker.
 */
@Composable
fun CellIpFootnote(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val chain by HideIp.mode.collectAsState()
    val status by TorController.status.collectAsState()
    val cellStatus by CellTunnelController.status.collectAsState()
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        HideIpIcon(size = 16.dp)
        Spacer(Modifier.width(8.dp))
        // The branch order decides the text. CELLS wins first, then a connected Tor in any other
        // mode, then OFF, then the remaining Tor states. So with mode OFF and Tor still Connected,
        // the Tor-on footnote is shown.
        when {
            // With cells On this is a plain footnote. Any other cell status, including Off, shows
            // that status plus the until-then text in the error colour.
            chain == HideIpMode.CELLS -> Text(
                if (cellStatus is CellTunnelStatus.On) stringResource(R.string.you_hideip_footnote_cells_on)
                else HideMyIpText.localizedCellsStatus(context, cellStatus) + " " +
                    stringResource(R.string.you_hideip_until_then),
                color = if (cellStatus is CellTunnelStatus.On) MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.error,
                fontSize = AppType.labelMedium,
            )
            status is TorStatus.Connected -> Text(
                stringResource(R.string.you_hideip_footnote_tor_on),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
            // Nothing hides the IP: say so and offer Tor.
            chain == HideIpMode.OFF -> {
                // `weight(1f)` lets the text take the free space and pushes the button to the end
                // of the row.
                Text(
                    stringResource(R.string.you_hideip_footnote_off),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium,
                    modifier = Modifier.weight(1f),
                )
                // Switching to Tor from here calls `setMode` directly, with no confirmation.
                TextButton(onClick = { HideIp.setMode(context, HideIpMode.TOR) }) {
                    Text(stringResource(R.string.you_hideip_switch_to_tor))
                }
            }
            else -> Text(
                HideMyIpText.localizedTorStatus(context, status) + " " +
                    stringResource(R.string.you_hideip_until_then),
                color = if (status is TorStatus.Failed) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
    }
}

/**
 * A plain-language note for a Tor that was asked for and has not come up,
 * with a button that opens an explanation.
 */
@Composable
fun HideIpTroubleNote(modifier: Modifier = Modifier) {
    val enabled by TorController.enabled.collectAsState()
    val torStatus by TorController.status.collectAsState()
    // The note's visibility depends only on what `HideIpProblem.torNotConnecting` returns for the
    // enabled flag, the Tor status and `CellTunnelController.active`.
    val showing = HideIpProblem.torNotConnecting(enabled, torStatus, CellTunnelController.active)
    // Because this returns before `remember`, the `check` state leaves composition whenever the
    // note hides. A later showing therefore starts with the dialog closed.
    if (!showing) return

    var check by remember { mutableStateOf(false) }
    Column(modifier) {
        Text(
            stringResource(R.string.notif_err_tor_not_connecting),
            color = MaterialTheme.colorScheme.error,
            fontSize = AppType.bodySmall,
        )
        TextButton(onClick = { check = true }) {
            Text(stringResource(R.string.hide_ip_problem_what_can_i_do))
        }
    }
    if (check) {
        // The help dialog has no title and only an OK button, which just closes it.
        AppAlertDialog(
            onDismissRequest = { check = false },
            confirmButton = { TextButton(onClick = { check = false }) { Text(stringResource(R.string.btn_ok)) } },
            text = { Text(stringResource(R.string.hide_ip_problem_body)) },
        )
    }
}
