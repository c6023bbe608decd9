/*
 * Builds the screen for running a Loft and, behind a flag, the screen for a Pi Loft; both render
 * from remembered Compose state and start their network work in coroutines. On the first screen,
 * account readiness and a reload counter drive a fetch of the operator status: the linked Lofts
 * and any fetch error. Link codes, unlinking and the download page are handled here too. The Pi
 * screen refreshes and then polls the owner's Lofts. It builds a setup file from a fresh setup
 * code plus the typed Wi-Fi settings, and it toggles offline alerts and the read-only view link. A
 * counter named reload appears on both screens and restarts their fetches when bumped.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import com.renvotro.midnightmessenger.signalpilot.CellOwners
import com.renvotro.midnightmessenger.signalpilot.OperatorLinkCode
import com.renvotro.midnightmessenger.signalpilot.OperatorStatus
import com.renvotro.midnightmessenger.signalpilot.OwnerCells
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date

/**
 * "Run a Loft": what running one means, the one-time code that links a Loft on your computer to
 * your account, your linked Lofts (with unlinking), and the way to a Raspberry Pi Loft.
 */
@Composable
fun RunCellScreen(onBack: () -> Unit) {
    // The context is captured in composition and used later from click handlers and coroutines to
    // read strings and start activities.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as state, so the screen recomposes whenever the messaging state changes; a link
    // code can only be asked for in the Ready state.
    val signal by SignalMessaging.state.collectAsState()
    val ready = signal is SignalState.Ready
    // The link code, its error and its busy flag are held as MutableState objects rather than
    // delegated vars, so that loadOperatorCode can be handed the holders themselves.
    val code = remember { mutableStateOf<OperatorLinkCode?>(null) }
    val codeError = remember { mutableStateOf<String?>(null) }
    val codeBusy = remember { mutableStateOf(false) }
    // Holds the last status fetched; it stays null until the first fetch succeeds, and the Loft
    // list is empty until then.
    var status by remember { mutableStateOf<OperatorStatus?>(null) }
    // Each bump re-keys the status effect below, so retry, refresh and a successful unlink all
    // refetch through it.
    var reload by remember { mutableIntStateOf(0) }
    // The id of the Loft waiting for unlink confirmation; while it is non-null, the confirmation
    // dialog at the end is shown.
    var unlinking by remember { mutableStateOf<String?>(null) }
    var openDownload by remember { mutableStateOf(false) }
    var pi by remember { mutableStateOf(false) }
    // Runs when readiness changes and again each time reload is bumped; nothing is fetched while
    // the account isn't ready. A failed fetch writes to codeError, the same slot code requests
    // use, so a status error shows below the code button together with its retry.
    LaunchedEffect(ready, reload) { if (ready) SignalMessaging.operatorStatus().onSuccess { status = it }.onFailure { codeError.value = it.message } }
    // While pi is set, the Pi screen replaces this whole screen through an early return, so this
    // screen's dialogs are not composed either. This screen's remembered state lives on, since the
    // function stays in composition, and back just clears the flag.
    if (pi) {
        RaspberryPiCellScreen(onBack = { pi = false })
        return
    }
    // The content can outgrow the screen, so it scrolls as one column.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsRunCellScreenKt.`lambda$149359860`)
            Text(RunCellIntro.TITLE, style = MaterialTheme.typography.titleLarge)
        }
        // Each intro point is drawn as its own bullet line.
        RunCellIntro.POINTS.forEach { Text("• $it", fontSize = AppType.bodySmall) }
        ComposableSingletonsRunCellScreenKt.`lambda$524470967`()
        // Without a ready account, only a note about needing one is shown in place of the code,
        // list and refresh controls.
        if (!ready) {
            Text(RunCellIntro.NEEDS_ACCOUNT, color = MaterialTheme.colorScheme.error)
        } else {
            val shown = code.value
            // A code is shown only while its expiry time, in epoch milliseconds, is still ahead.
            // The check runs only when the screen recomposes; nothing here recomposes it at the
            // moment of expiry.
            if (shown != null && shown.expiresAt > System.currentTimeMillis()) {
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(shown.code, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                        // Copying goes through the same helper the Pi screen's model uses.
                        TextButton(onClick = { RaspberryPiCellModel.copy(context, shown.code) }) { Text(context.getString(com.renvotro.midnightmessenger.R.string.action_copy)) }
                    }
                }
            }
            // The button is disabled while codeBusy is true. Each press clears the old error and
            // hands all three holders to loadOperatorCode on the screen's scope.
            Button(enabled = !codeBusy.value, onClick = {
                codeBusy.value = true
                codeError.value = null
                scope.launch { loadOperatorCode(code, context, codeError, codeBusy) }
            }, content = if (shown == null) ComposableSingletonsRunCellScreenKt.`lambda$_1938035055` else ComposableSingletonsRunCellScreenKt.`lambda$_1524449096`)
            // The error line covers both failed code requests and failed status fetches, and its
            // retry bumps reload to refetch the status.
            codeError.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall)
                TextButton(onClick = { reload++ }, content = ComposableSingletonsRunCellScreenKt.`lambda$_1752845167`)
            }
            // Each linked Loft gets a row whose unlink button only records the id; the actual
            // unlink waits for the dialog's confirmation.
            status?.cells?.forEach { cell ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The displayed name comes from loftName with the id alone, because the status
                    // rows carry no code.
                    Text(loftName(cell.id, context = context), modifier = Modifier.weight(1f))
                    TextButton(onClick = { unlinking = cell.id }, content = ComposableSingletonsRunCellScreenKt.`lambda$_2135037530`)
                }
            }
            // A manual refresh of the linked Lofts, through the same reload key.
            TextButton(onClick = { reload++ }, content = ComposableSingletonsRunCellScreenKt.`lambda$_463611292`)
        }
        ComposableSingletonsRunCellScreenKt.`lambda$1742750584`()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { openDownload = true }, content = ComposableSingletonsRunCellScreenKt.`lambda$1980895342`)
            // Opening the Pi flow only sets the flag; the early return above then swaps the
            // screen.
            OutlinedButton(onClick = { pi = true }, content = ComposableSingletonsRunCellScreenKt.`lambda$_1963642866`)
        }
    }
    // The dialog is dismissed before the unlink starts, so it can't be confirmed twice. On
    // success, reload is bumped and the list is refetched; a failure is written to codeError.
    unlinking?.let { id ->
        AppAlertDialog(
            onDismissRequest = { unlinking = null },
            title = { Text(loftName(id, context = context)) },
            confirmButton = {
                TextButton(onClick = {
                    unlinking = null
                    scope.launch { SignalMessaging.unlinkOperatorCell(id).onSuccess { reload++ }.onFailure { codeError.value = it.message } }
                }, content = ComposableSingletonsRunCellScreenKt.`lambda$1927129122`)
            },
            dismissButton = { TextButton(onClick = { unlinking = null }, content = ComposableSingletonsRunCellScreenKt.`lambda$2086345188`) },
        )
    }
    // The download address is shown as text and also opened with ACTION_VIEW, so the user can read
    // it before leaving the app.
    if (openDownload) {
        AppAlertDialog(
            onDismissRequest = { openDownload = false },
            title = ComposableSingletonsRunCellScreenKt.`lambda$614766169`,
            text = { Text(CellsHubModel.DOWNLOAD_PAGE) },
            confirmButton = {
                TextButton(onClick = {
                    openDownload = false
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(CellsHubModel.DOWNLOAD_PAGE)))
                }, content = ComposableSingletonsRunCellScreenKt.`lambda$2055925010`)
            },
            dismissButton = { TextButton(onClick = { openDownload = false }, content = ComposableSingletonsRunCellScreenKt.`lambda$773752724`) },
        )
    }
}

/**
 * A Loft on a Raspberry Pi: the setup file (setup code plus Wi-Fi) to copy onto its SD card, the
 * owned Pis with their state, the read-only status page link and the offline alerts switch.
 */
@Composable
fun RaspberryPiCellScreen(onBack: () -> Unit) {
    // The Pi screen's state starts fresh each time it is opened, because it is remembered inside
    // this composable and not inside the parent screen.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the owner's Lofts, written by the initial refresh and then by the polling; it is a
    // holder so the helpers can write to it.
    val owned = remember { mutableStateOf<OwnerCells?>(null) }
    val alertsError = remember { mutableStateOf<String?>(null) }
    val alertsBusy = remember { mutableStateOf(false) }
    // The single error line for setup-file, share, save and polling failures.
    var failed by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // The Wi-Fi fields start empty, and wifiProblem below keeps the setup buttons disabled while
    // the values are unusable.
    var wifiName by remember { mutableStateOf("") }
    var wifiPassword by remember { mutableStateOf("") }
    var wifiCountry by remember { mutableStateOf("") }
    // The text waiting to be written by the save launcher. It must be set before the launcher
    // starts, because the result callback reads it.
    var setupFile by remember { mutableStateOf<String?>(null) }
    var viewLink by remember { mutableStateOf<String?>(null) }
    // When the system document picker returns, the pending setup file is written to the chosen
    // location on the IO dispatcher. A cancelled pick gives a null uri and nothing is written.
    // Mode "wt" truncates an existing file before writing, and a failed write lands in failed.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        val text = setupFile ?: return@rememberLauncherForActivityResult
        if (uri != null) scope.launch {
            withContext(Dispatchers.IO) { runCatching { context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray()) } } }.onFailure { failed = it.message }
        }
    }
    val ownedError = remember { mutableStateOf<String?>(null) }
    val webError = remember { mutableStateOf<String?>(null) }
    val webBusy = remember { mutableStateOf(false) }
    // Keeps the owner's Lofts fresh (every 30 s) while the screen is open; reload restarts it.
    LaunchedEffect(reload) {
        // First attest any Loft that still needs it, then follow the list.
        SignalMessaging.account?.let { account ->
            withContext(Dispatchers.IO) { runCatching { CellOwnerSync.refresh(context, account) } }.onSuccess { owned.value = it }
        }
        // Polling runs for as long as this effect lives; its errors go to ownedError, not straight
        // to failed.
        pollOwnerCells(context, owned, ownedError)
    }
    // Polling errors are copied into failed. When ownedError changes back to null, failed is
    // cleared as well, even if the message it held came from a setup or save attempt.
    LaunchedEffect(ownedError.value) { failed = ownedError.value }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$-76543040`)
            IconButton(onClick = { reload++ }, content = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$1964126811`)
        }
        ComposableSingletonsRaspberryPiCellScreenKt.`lambda$1986103164`()
        // Typed or pasted input longer than 32 characters is cut off silently.
        OutlinedTextField(wifiName, { wifiName = it.take(32) }, label = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$1734520205`, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The password is cut to 63 characters the same way.
        OutlinedTextField(wifiPassword, { wifiPassword = it.take(63) }, label = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$-821664508`, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The country is cut to two characters and uppercased, so "de" becomes "DE".
        OutlinedTextField(wifiCountry, { wifiCountry = it.take(2).uppercase() }, label = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$-698760571`, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Wi-Fi settings the Pi couldn't use are said here, and no setup file is made with them.
        val wifiProblem = RaspberryPiCellModel.wifiProblem(wifiName, wifiPassword, wifiCountry, context)
        wifiProblem?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save asks for a fresh setup code on each press. The file text is stored in setupFile
            // and only then is the document picker opened, under the suggested name. Without an
            // account the press does nothing.
            Button(enabled = wifiProblem == null, onClick = {
                scope.launch {
                    val account = SignalMessaging.account ?: return@launch
                    val setup = withContext(Dispatchers.IO) { runCatching { CellOwnerSync.setupCode(context, account) } }
                    setup.onSuccess {
                        setupFile = CellOwners.setupFile(it.code, wifiName, wifiPassword, wifiCountry)
                        save.launch("carriermsg-loft.txt")
                    }.onFailure { failed = it.message }
                }
            }, content = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$654911093`)
            // Share builds the same text from a freshly fetched code but sends it through the
            // system share sheet; setupFile is left untouched.
            OutlinedButton(enabled = wifiProblem == null, onClick = {
                scope.launch {
                    val account = SignalMessaging.account ?: return@launch
                    withContext(Dispatchers.IO) { runCatching { CellOwnerSync.setupCode(context, account) } }.onSuccess {
                        val text = CellOwners.setupFile(it.code, wifiName, wifiPassword, wifiCountry)
                        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
                    }.onFailure { failed = it.message }
                }
            }, content = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$315267487`)
        }
        // The download page is opened directly here, with no confirmation dialog as on the first
        // screen.
        TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(CellsHubModel.DOWNLOAD_PAGE))) },
            content = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$132868321`)
        // Retry bumps reload, which re-runs the refresh and restarts the polling.
        failed?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall)
            TextButton(onClick = { reload++ }, content = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$1694204315`)
        }
        // The cards, sponsorship, alerts switch and view-link controls only appear once a list of
        // owned Lofts has arrived.
        owned.value?.let { cells ->
            RaspberryPiCellModel.ordered(cells.cells).forEach { cell ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        // Unlike on the first screen, the name here is built from both the id and
                        // the code.
                        Text(loftName(cell.id, cell.code, context = context), fontWeight = FontWeight.SemiBold)
                        RaspberryPiCellModel.deviceLine(cell, context)?.let { Text(it, fontSize = AppType.bodySmall) }
                        // The state line receives a formatter that turns epoch milliseconds into a
                        // medium date with a short time, in the device locale.
                        Text(
                            RaspberryPiCellModel.stateLine(cell, context) { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it)) },
                            color = if (cell.online) MaterialTheme.colorScheme.primary else RaspberryPiCellModel.OFFLINE_RED,
                            fontSize = AppType.bodySmall,
                        )
                        Text(RaspberryPiCellModel.detailLine(cell, context), fontSize = AppType.bodySmall)
                        RaspberryPiCellModel.warnings(cell, context).forEach { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
                        Text(RaspberryPiCellModel.eligibilityLine(cell, context), fontSize = AppType.bodySmall)
                    }
                }
            }
            // Fee sponsorship for the owner's Lofts, when the relay reports it.
            cells.sponsorship?.let { sponsorship ->
                Text(RaspberryPiCellModel.sponsorshipStatus(sponsorship, context), fontWeight = FontWeight.SemiBold)
                Text(RaspberryPiCellModel.sponsorshipHours(sponsorship, context), fontSize = AppType.bodySmall)
                RaspberryPiCellModel.sponsorshipAmount(sponsorship, context)?.let { Text(it, fontSize = AppType.bodySmall) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(context.getString(com.renvotro.midnightmessenger.R.string.cell_pi_offline_alerts), modifier = Modifier.weight(1f))
                // The switch shows the alertsOffline value from the latest list and is disabled
                // while a change is in flight. The change itself is left to applyOfflineAlerts,
                // which is given owned and the error and busy holders.
                Switch(checked = cells.alertsOffline, enabled = !alertsBusy.value, onCheckedChange = { on ->
                    alertsBusy.value = true
                    scope.launch { applyOfflineAlerts(on, cells, owned, context, alertsError, alertsBusy) }
                })
            }
            alertsError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A press fetches an owner view token and turns it into a URL; setting viewLink
                // opens the link dialog below.
                OutlinedButton(enabled = !webBusy.value, onClick = {
                    scope.launch { SignalMessaging.ownerViewToken().onSuccess { viewLink = RaspberryPiCellModel.viewUrl(it) }.onFailure { webError.value = it.message } }
                }, content = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$195113490`)
                // The link dialog is dropped first, and then the web view is turned off through
                // turnOffWebCell.
                TextButton(onClick = { viewLink = null; scope.launch { turnOffWebCell(context, webError) } },
                    content = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$1801147073`)
            }
            // Web errors are drawn in the normal text colour, not the error colour.
            webError.value?.let { Text(it, fontSize = AppType.bodySmall) }
        }
    }
    // Opening the link clears the dialog, sets webBusy and runs openWebCell. The dismiss slot
    // holds two buttons: one shares the link through the share sheet and one closes the dialog.
    viewLink?.let { link ->
        AppAlertDialog(
            onDismissRequest = { viewLink = null },
            title = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$1672216409`,
            text = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$-1899460454`,
            confirmButton = {
                TextButton(enabled = !webBusy.value, onClick = {
                    viewLink = null
                    webBusy.value = true
                    scope.launch { openWebCell(context, webError, webBusy) }
                }, content = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$195113490`)
            },
            dismissButton = {
                Row {
                    TextButton(onClick = {
                        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), null))
                    }, content = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$-1446506469`)
                    TextButton(onClick = { viewLink = null }, content = ComposableSingletonsRaspberryPiCellScreenKt.`lambda$-919949294`)
                }
            },
        )
    }
}
