/*
 * Builds the Loft network screen: a sphere of Loft dots, details for a tapped dot, the switch that
 * routes this phone through Lofts, status cards and the entry points for linking or running a
 * Loft. globeCellsOf turns the relay's network status and the set of kept Loft ids into the list
 * of dots. Once messaging is Ready, one effect loads the kept Lofts and the cutover status, then
 * polls the network status every 30 seconds. The switch writes the local IP-hiding mode at once
 * and tells the relay in the background, and a successful reply replaces the polled status.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.privacy.HideIp
import com.renvotro.midnightmessenger.privacy.HideIpMode
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CellIpFootnote
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The Lofts in [status] as globe dots: the home Loft and each peer, placed by region. */
internal fun globeCellsOf(status: RelayClient.NetworkStatus?, mine: Set<String>, context: android.content.Context?): List<GlobeCell> {
    // With no status yet, the sphere gets no dots.
    if (status == null) return emptyList()
    // The home dot exists only when the status names a Loft id. It is built with both flags set to
    // true, no latency and its owned-state taken from `mine`.
    val home = status.cellId?.let { id ->
        val (lat, lon) = cellLatLon(id, status.cellRegion?.lat, status.cellRegion?.lon)
        GlobeCell(id, loftName(id, status = status, context = context), true, true, lat, lon, status.cellRegion != null, null,
            aiHosts = status.cellAiHosts, mine = id in mine)
    }
    // Peers that repeat the home id are dropped so the home Loft is drawn once.
    val peers = status.peers.filter { it.id != status.cellId }.map { p ->
        val (lat, lon) = cellLatLon(p.id, p.region?.lat, p.region?.lon)
        // A peer's own name wins over the name derived by loftName.
        GlobeCell(p.id, p.name ?: loftName(p.id, status = status, context = context), false, p.online, lat, lon, p.region != null,
            p.latencyMs, mine = p.id in mine)
    }
    // The home dot, if present, comes first, followed by the peers in relay order.
    return listOfNotNull(home) + peers
}

/**
 * The Loft network: the live sphere of Lofts, the switch that routes this phone through Lofts,
 * the explainer, the decentralisation status and linking your own Loft.
 */
@Composable
fun CellNetworkScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val signal by SignalMessaging.state.collectAsState()
    var status by remember { mutableStateOf<RelayClient.NetworkStatus?>(null) }
    var selected by remember { mutableStateOf<String?>(null) }
    var explaining by remember { mutableStateOf(false) }
    var linking by remember { mutableStateOf(false) }
    // Seeded from the stored IP-hiding mode; after that only the switch changes it.
    var cellsOn by remember { mutableStateOf(HideIp.current(context) == HideIpMode.CELLS) }
    var mine by remember { mutableStateOf<Set<String>>(emptySet()) }
    var cutover by remember { mutableStateOf<com.renvotro.midnightmessenger.signalpilot.CellFailover.CutoverStatus?>(null) }
    var cutoverFailed by remember { mutableStateOf(false) }
    var runningCell by remember { mutableStateOf(false) }
    var illustrating by remember { mutableStateOf(false) }
    // Runs only once messaging is Ready. Any change of `signal` cancels the effect, which also
    // ends the poll loop below.
    LaunchedEffect(signal) {
        if (signal !is SignalState.Ready) return@LaunchedEffect
        // If the operator call fails, the previous set is kept.
        mine = SignalMessaging.operatorStatus().getOrNull()?.keptLoftIds ?: mine
        // A failed read leaves `cutover` null and sets the flag, so the status card can tell a
        // failure apart from no data.
        readCutoverStatus().let { cutover = it.getOrNull(); cutoverFailed = it.isFailure }
        // Polls every 30 seconds. A failed call sets status to null, which empties the sphere
        // until the next success.
        while (true) {
            status = SignalMessaging.networkStatus().getOrNull()?.status
            delay(30_000)
        }
    }
    // Recomputed only when the status or the kept set changes, not on every recomposition.
    val cells = remember(status, mine) { globeCellsOf(status, mine, context) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsCellNetworkScreenKt.`lambda$-1007485060`)
            // When the status names a home Loft its name is the title; otherwise the title falls
            // back to the "Lofts" text. The empty id passed while the status is null is discarded
            // by takeIf.
            Text(loftName(status?.cellId ?: "", status = status, context = context).takeIf { status?.cellId != null }
                ?: cellText(context, com.renvotro.midnightmessenger.R.string.cell_net_what_is_cell, "Lofts"),
                style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconButton(onClick = { explaining = true }, content = ComposableSingletonsCellNetworkScreenKt.`lambda$-139512672`)
        }
        // While the network is young the sphere sits over a drifting constellation, with the early
        // count and the invitation to run a Loft.
        val early = EarlyNetwork.isEarly(cells.size)
        androidx.compose.foundation.layout.Box(Modifier.fillMaxWidth().aspectRatio(1f)) {
            if (early) ConstellationBackdrop(Modifier.matchParentSize())
            // Tapping a dot stores its id in `selected`.
            NetworkCoreSphere(cells, emptyList(), selected, { selected = it }, Modifier.matchParentSize())
        }
        NetworkCoreLegend()
        if (early) {
            Text(EarlyNetwork.header(cells.size, context), fontSize = AppType.bodySmall)
            RunCellCtaCard(onRunCell = { runningCell = true })
        }
        // The selection is looked up in the current dots, so if a poll removes that Loft, its line
        // disappears.
        selected?.let { id -> cells.firstOrNull { it.id == id } }?.let { cell ->
            Text(cell.label + " · " + cellText(context, if (cell.online) com.renvotro.midnightmessenger.R.string.state_online else com.renvotro.midnightmessenger.R.string.state_offline, if (cell.online) "Online" else "Offline"),
                fontSize = AppType.bodySmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            androidx.compose.animation.AnimatedContent(cellsOn, Modifier.weight(1f), label = "cells-switch",
                content = ComposableSingletonsCellNetworkScreenKt.`lambda$425911495`)
            // The local mode changes at once. The relay call runs on IO, and only a successful
            // reply replaces the displayed status.
            Switch(checked = cellsOn, onCheckedChange = { on ->
                cellsOn = on
                HideIp.setMode(context, if (on) HideIpMode.CELLS else HideIpMode.OFF)
                // The relay is told too; its answer is the network status shown here.
                scope.launch(Dispatchers.IO) { setCellsOn(on).onSuccess { status = it } }
            })
        }
        // In plain words, what hides the IP now (the Lofts, Tor or nothing).
        CellIpFootnote()
        DecentralizationStatusCard(cutover, cutoverFailed)
        DecentralizationMilestone(cutover)
        TextButton(onClick = { illustrating = true }, content = ComposableSingletonsCellNetworkScreenKt.`lambda$-1882210180`)
        // While linking, the activation panel replaces the button, and a completed activation
        // closes it again.
        if (linking) CellActivationPanel(onActivated = { linking = false })
        else OutlinedButton(enabled = signal is SignalState.Ready, onClick = { linking = true }) {
            ComposableSingletonsCellNetworkScreenKt.`lambda$2073026890`()
            ComposableSingletonsCellNetworkScreenKt.`lambda$360991247`(this)
        }
    }
    if (illustrating) NetworkIllustrationDialog(onClose = { illustrating = false })
    // Running a Loft opens full-screen, without the platform's default dialog width.
    if (runningCell) {
        androidx.compose.ui.window.Dialog(
            onDismissRequest = { runningCell = false },
            properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
        ) { androidx.compose.material3.Surface(Modifier.fillMaxSize()) { RunCellScreen(onBack = { runningCell = false }) } }
    }
    // Both buttons simply close the explainer.
    if (explaining) {
        AppAlertDialog(
            onDismissRequest = { explaining = false },
            title = ComposableSingletonsCellNetworkScreenKt.`lambda$509018387`,
            text = ComposableSingletonsCellNetworkScreenKt.`lambda$-1991763564`,
            confirmButton = { TextButton(onClick = { explaining = false }, content = ComposableSingletonsCellNetworkScreenKt.`lambda$-2113558260`) },
            dismissButton = { TextButton(onClick = { explaining = false }, content = ComposableSingletonsCellNetworkScreenKt.`lambda$90011495`) },
        )
    }
}
