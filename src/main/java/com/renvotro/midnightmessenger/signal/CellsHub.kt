/*
 * Shows the Lofts this account keeps: a summary card with hours progress, one card per linked Loft
 * with an unlink action, and ways to link a new Loft by scanning, pasting or following a link. A
 * single effect keyed on readiness and a `reload` counter fetches the operator status and the
 * network status. Every action that changes the set of Lofts, such as an activation, a successful
 * unlink or the refresh button, increments `reload` to trigger a fetch. Linking goes through the
 * shared activation panel, and a link that opened the app sets `scanning` to open that panel
 * directly.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.signalpilot.OperatorStatus
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.launch

/**
 * The Lofts you keep: their summary toward the keeper badge, each linked Loft with its hours,
 * linking a new one from the QR on its screen (or a pasted link, or a link that opened the app),
 * and unlinking.
 */
@Composable
fun CellsHub(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val signal by SignalMessaging.state.collectAsState()
    val ready = signal is SignalState.Ready
    // A counter whose increments rerun the fetch effect; its value has no other meaning.
    var reload by remember { mutableIntStateOf(0) }
    var status by remember { mutableStateOf<OperatorStatus?>(null) }
    var network by remember { mutableStateOf<RelayClient.NetworkStatus?>(null) }
    var failed by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }
    var pasting by remember { mutableStateOf(false) }
    var unlinking by remember { mutableStateOf<CellsHubModel.LinkedCell?>(null) }
    var openSite by remember { mutableStateOf(false) }
    val linkRequest by WebLinkRequests.loftRequest.collectAsState()

    // Reruns when readiness changes and on each reload increment; while not ready it fetches
    // nothing.
    LaunchedEffect(ready, reload) {
        if (!ready) return@LaunchedEffect
        // Cleared first so an earlier failure does not stay on screen during a retry.
        failed = false
        val result = SignalMessaging.operatorStatus()
        status = result.getOrNull()
        failed = result.isFailure
        // Fetched after the operator status, and a failure leaves it null. It supplies names and
        // live data for the cards.
        network = SignalMessaging.networkStatus().getOrNull()?.status
    }
    // A Loft link that opened the app goes straight to the activation panel.
    LaunchedEffect(linkRequest) { if (linkRequest != null) scanning = true }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsCellsHubKt.`lambda$1821539375`)
            // The summary is built once for the title row and again, from the same inputs, for the
            // card below.
            val summary = CellsHubModel.summary(ready, status, network, failed, context)
            Text(summary.title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Refreshing is disabled until messaging is Ready.
            IconButton(onClick = { reload++ }, enabled = ready) { ComposableSingletonsCellsHubKt.`lambda$-1067368266`(this@Row) }
        }
        val summary = CellsHubModel.summary(ready, status, network, failed, context)
        OutlinedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(summary.detail)
                // The progress bar and hours line appear only when some hours have been counted;
                // at 0 the card shows just the detail text.
                if (summary.hours > 0) {
                    LinearProgressIndicator(progress = { CellsHubModel.progress(summary.hours) }, modifier = Modifier.fillMaxWidth())
                    Text(CellsHubModel.hoursLine(summary.hours, context), fontSize = AppType.bodySmall)
                }
            }
        }
        // No Loft cards appear until the operator status has loaded; the network status may still
        // be null.
        status?.let { CellsHubModel.linkedCells(it, network) }?.forEach { cell ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(loftName(cell.id, cell.code, network, context), fontWeight = FontWeight.SemiBold)
                        Text(CellsHubModel.cellDetail(cell, context), fontSize = AppType.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Opens a confirmation dialog instead of unlinking immediately.
                    TextButton(onClick = { unlinking = cell }, content = ComposableSingletonsCellsHubKt.`lambda$-1225383653`)
                }
            }
        }
        // A completed activation closes the panel and reloads so the new Loft shows up.
        if (scanning) {
            CellActivationPanel(onActivated = { scanning = false; reload++ })
            // Cancelling also calls WebLinkRequests.takeLoft().
            TextButton(onClick = { scanning = false; WebLinkRequests.takeLoft() }, content = ComposableSingletonsCellsHubKt.`lambda$1587141727`)
        } else {
            // Scanning also needs the summary to allow it.
            Button(enabled = ready && summary.canScan, onClick = { scanning = true }, content = ComposableSingletonsCellsHubKt.`lambda$-978734508`)
            TextButton(enabled = ready, onClick = { pasting = true }, content = ComposableSingletonsCellsHubKt.`lambda$-1873927283`)
        }
        // Both buttons open the same confirmation before the download page is opened in another
        // app.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { openSite = true }, content = ComposableSingletonsCellsHubKt.`lambda$470576886`)
            TextButton(onClick = { openSite = true }, content = ComposableSingletonsCellsHubKt.`lambda$-1847718071`)
        }
    }

    // The dialog closes before the unlink call finishes; the list reloads only if the unlink
    // succeeds, and a failure leaves it unchanged.
    unlinking?.let { cell ->
        AppAlertDialog(
            onDismissRequest = { unlinking = null },
            title = { Text(loftName(cell.id, cell.code, network, context)) },
            confirmButton = {
                TextButton(onClick = {
                    unlinking = null
                    scope.launch { SignalMessaging.unlinkOperatorCell(cell.id).onSuccess { reload++ } }
                }, content = ComposableSingletonsCellsHubKt.`lambda$-1225383653`)
            },
            dismissButton = { TextButton(onClick = { unlinking = null }, content = ComposableSingletonsCellsHubKt.`lambda$-38406311`) },
        )
    }
    if (pasting) {
        // Remembered inside the `if`, so the field starts empty every time the paste dialog opens.
        var text by remember { mutableStateOf("") }
        // A blank field shows no error; any other text is checked and may produce an error
        // message.
        val problem = text.takeIf { it.isNotBlank() }?.let { CellsHubModel.scanProblem(it, context) }
        // Confirm is enabled only when the text parses, and the parsed link is passed to
        // WebLinkRequests.openLoft.
        AppAlertDialog(
            onDismissRequest = { pasting = false },
            title = ComposableSingletonsCellsHubKt.`lambda$-1872757788`,
            text = {
                Column {
                    OutlinedTextField(text, { text = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    problem?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
                }
            },
            confirmButton = {
                TextButton(enabled = CellsHubModel.parsePasted(text) != null, onClick = {
                    CellsHubModel.parsePasted(text)?.let { WebLinkRequests.openLoft(it) }
                    pasting = false
                }, content = ComposableSingletonsCellsHubKt.`lambda$939323809`)
            },
            dismissButton = { TextButton(onClick = { pasting = false }, content = ComposableSingletonsCellsHubKt.`lambda$1299705288`) },
        )
    }
    // Opening the page starts an ACTION_VIEW intent for CellsHubModel.DOWNLOAD_PAGE.
    if (openSite) {
        AppAlertDialog(
            onDismissRequest = { openSite = false },
            title = ComposableSingletonsCellsHubKt.`lambda$282956813`,
            text = ComposableSingletonsCellsHubKt.`lambda$-1540230450`,
            confirmButton = {
                TextButton(onClick = {
                    openSite = false
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(CellsHubModel.DOWNLOAD_PAGE)))
                }, content = ComposableSingletonsCellsHubKt.`lambda$651112518`)
            },
            dismissButton = { TextButton(onClick = { openSite = false }, content = ComposableSingletonsCellsHubKt.`lambda$1299705288`) },
        )
    }
}
