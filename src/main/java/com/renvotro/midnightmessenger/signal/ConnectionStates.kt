package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.VpnLock
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.privacy.CellTunnelController
import com.renvotro.midnightmessenger.privacy.HideIpProblem
import com.renvotro.midnightmessenger.privacy.TorController
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.ErrorCode
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Observe the live connection state.
 * - Online/relay/Tor decides the warning state.
 * - Samples [SignalMessaging.sendHealth] every 2 s to classify the drain pause.
 * - When connectivity returns after being offline, runs [notifyBackOnline] if messages
 *   are waiting and then briefly shows [ConnectionBanner.State.BACK_ONLINE]. */
@Composable
fun rememberConnectionBanner(): ConnectionBanner.State {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val online = rememberOnline()
    val torEnabled by TorController.enabled.collectAsState()
    val torStatus by TorController.status.collectAsState()
    val runtimeState by SignalMessaging.state.collectAsState()

    // Seeded synchronously so the first frame already has a value. It may be null, which decide
    // receives unchanged.
    var health by remember { mutableStateOf(SignalMessaging.sendHealth()) }
    // Restarting on each runtime state change takes an immediate sample instead of waiting up to 2
    // s for the next one.
    LaunchedEffect(runtimeState) {
        while (true) {
            health = SignalMessaging.sendHealth()
            delay(2_000)
        }
    }

    // Tracks whether the client was offline on the previous change, to detect the
    // transition back online. Seeded to the current offline state so that startup
    // (already online) does NOT fire.
    var wasOffline by remember { mutableStateOf(!online) }
    var showBackOnline by remember { mutableStateOf(false) }
    // Keyed on online, so a new change cancels a pending hide. Going offline mid-delay clears the
    // banner at once, and coming back online again restarts the 2.5 s window.
    LaunchedEffect(online) {
        val reconnected = online && wasOffline
        // Updated before the early return so the next change always compares against the latest
        // value, including a drop that does not reconnect.
        wasOffline = !online
        if (!reconnected) {
            showBackOnline = false
            return@LaunchedEffect
        }
        showBackOnline = true
        // Notify only when something is queued to send.
        val pending = SignalMessaging.sendHealth()?.waiting ?: 0
        // notifyBackOnline runs in the composition scope rather than this effect's scope, so it is
        // not cancelled when online changes again during the hide delay.
        if (pending > 0) scope.launch { notifyBackOnline(ctx) }
        delay(BACK_ONLINE_HIDE_MS)
        showBackOnline = false
    }

    val torNotConnect = HideIpProblem.torNotConnecting(torEnabled, torStatus, CellTunnelController.active)
    return ConnectionBanner.decide(online, torNotConnect, showBackOnline, health)
}

/** The single passive banner under the main conversation app bar. Hidden when [noteToSelf].
 * Expands/fades by height when entering/leaving; disappears entirely when [ConnectionBanner.State.NONE]. */
@Composable
fun ConnectionStrip(noteToSelf: Boolean = false) {
    val state = rememberConnectionBanner()
    ConnectionStripBar(state, noteToSelf)
}

@Composable
fun ConnectionStripBar(state: ConnectionBanner.State, noteToSelf: Boolean = false) {
    // With reduced motion the banner only fades, so the layout height changes without animation.
    val reduceMotion = rememberReducedMotion()
    // Keeps the last visible state so the exit animation still shows its text.
    val latched = remember { arrayOf(state) }
    if (state != ConnectionBanner.State.NONE) latched[0] = state
    val shown = latched[0]
    // Visibility follows the live state while the content below uses the latched one. Going to
    // NONE therefore animates out with the previous text and colours.
    AnimatedVisibility(
        visible = !noteToSelf && state != ConnectionBanner.State.NONE,
        enter = if (reduceMotion) fadeIn() else expandVertically()+ fadeIn(),
        exit = if (reduceMotion) fadeOut() else shrinkVertically()+ fadeOut(),
    ) {
        val colors = CherAmi.colors
        // The else branch covers every warning state, and NONE when it was the first state
        // latched.
        val (bg, fg) = when (shown) {
            ConnectionBanner.State.BACK_ONLINE -> colors.success to
                    (if (colors.light) colors.surface else colors.background)
            ConnectionBanner.State.CONNECTING -> colors.raised to colors.text
            else  -> colors.warning to
                    (if (colors.light) colors.surface else colors.background)
        }
        val res = ConnectionBanner.text(shown)
        // A state with no text resource renders an empty string rather than failing.
        val text = if (res != null) stringResource(res) else ""
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .background(bg)
                .semantics { liveRegion = LiveRegionMode.Polite }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(text, color = fg, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The Chats list strip, shown once Signal is ready and filtered by [ChatsHeaderBanner.stripShows]. */
@Composable
fun ChatsConnectionStrip() {
    val runtimeState by SignalMessaging.state.collectAsState()
    // Before Ready the strip is dropped outright, so no exit animation runs.
    if (runtimeState !is SignalState.Ready) return
    val conn = rememberConnectionBanner()
    val plain = ConnectionBanner.State.NONE
    // Non-matching states become NONE rather than skipping the call, so the bar stays composed and
    // can run its exit animation.
    ConnectionStripBar(if (ChatsHeaderBanner.stripShows(conn)) conn else plain, false)
}

/** Tappable Chats-list **header** banner, driven by [ChatsHeaderBanner].
 * Live-refreshing: polls on a 1 s tick for the offline-duration age and send health. */
@Composable
fun ChatsProblemBanner(onOpen: () -> Unit) {
    val online = rememberOnline()
    val torEnabled by TorController.enabled.collectAsState()
    val torStatus by TorController.status.collectAsState()
    var relayDown by remember { mutableStateOf(SignalMessaging.sendHealth()?.relayDown == true) }
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }
    // Runs for as long as the banner is composed. Updating nowMs each second is what drives
    // recomposition of the age.
    LaunchedEffect(Unit) {
        while (true) {
            relayDown = SignalMessaging.sendHealth()?.relayDown == true
            nowMs = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // True when offline or when the relay is reported down; a null health counts as relay up.
    val hasProblem = !(online && !relayDown)
    // Problem duration: start the clock when a problem appears, clear when it resolves.
    var downSinceMs by remember { mutableStateOf<Long?>(null) }
    LaunchedEffect(hasProblem) {
        // Runs only when hasProblem flips. An existing start time is kept, so the age measures the
        // whole outage rather than the latest recomposition.
        downSinceMs = if (hasProblem) downSinceMs ?: System.currentTimeMillis() else null
    }
    val torNotConnect = HideIpProblem.torNotConnecting(torEnabled, torStatus, CellTunnelController.active)
    // Example: a problem that started at 10_000 ms, read at a tick of 25_000 ms, gives an age of
    // 15_000 ms. The age only advances on the 1 s tick.
    val offlineForAge = if (downSinceMs != null) nowMs - downSinceMs!! else 0L
    val state = ChatsHeaderBanner.decide(torNotConnect, hasProblem, offlineForAge)
    val reduceMotion = rememberReducedMotion()
    // Keeps the last visible state so the exit animation still shows its text.
    val latched = remember { arrayOf(state) }
    if (state != ChatsHeaderBanner.State.NONE) latched[0] = state
    val shown = latched[0]
    AnimatedVisibility(
        visible = state != ChatsHeaderBanner.State.NONE,
        enter = if (reduceMotion) fadeIn() else expandVertically()+ fadeIn(),
        exit = if (reduceMotion) fadeOut() else shrinkVertically()+ fadeOut(),
    ) {
        val colors = CherAmi.colors
        val title = ChatsHeaderBanner.title(shown)?.let { stringResource(it) } ?: ""
        val detail = ChatsHeaderBanner.detail(shown)?.let { stringResource(it) } ?: ""
        val cardShape = RoundedCornerShape(12.dp)
        Surface(
            onClick = onOpen,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
                .heightIn(min = 48.dp)
                .semantics(mergeDescendants = true) {
                    // Read as one phrase because mergeDescendants folds the row's texts into a
                    // single node.
                    contentDescription = "$title. $detail."
                    liveRegion = LiveRegionMode.Polite
                },
            shape = cardShape,
            color = colors.raised,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val icon = if (shown == ChatsHeaderBanner.State.CONNECTING) Icons.Default.VpnLock
                else Icons.Default.WifiOff
                // No content description here because the merged semantics on the card already
                // read the title and detail.
                Icon(icon, null, Modifier.size(16.dp), tint = colors.warning)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(title, color = colors.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    Text(detail, color = colors.muted, style = MaterialTheme.typography.bodySmall)
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = colors.muted)
            }
        }
    }
}

/**
 * How long the back-online banner stays visible after connectivity returns.
 */
private const val BACK_ONLINE_HIDE_MS = 2_500L

/** The Chats-list footer: a quiet end-to-end encryption line. Tapping it opens a short
 * explanatory dialog. */
@Composable
fun ChatsEncryptedFooter() {
    var showPrivacyDialog by remember { mutableStateOf(false) }
    val a11yLabel = stringResource(R.string.chatlist_footer_e2ee_a11y)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable { showPrivacyDialog = true }
            .padding(horizontal = 20.dp)
            .semantics(mergeDescendants = true) {
                contentDescription = a11yLabel
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Default.Lock, null,
            Modifier.size(12.dp), // glyph size, not a text-size site
            tint = CherAmi.colors.muted,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(R.string.chatlist_footer_e2ee),
            color = CherAmi.colors.muted,
            fontSize = AppType.labelMedium,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (showPrivacyDialog) {
        AppAlertDialog(
            onDismissRequest = { showPrivacyDialog = false },
            confirmButton = { TextButton(onClick = { showPrivacyDialog = false }, content = ComposableSingletons.ConnectionStatesKt.doneText) },
            title = ComposableSingletons.ConnectionStatesKt.aboutTitle,
            text = ComposableSingletons.ConnectionStatesKt.aboutBody,
        )
    }
}

/** Dialog explaining why a message is waiting to send. Offers a retry and a Delete
 * that asks for confirmation first. */
@Composable
fun WaitingToSendDialog(entry: ChatEntry, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This dialog keeps its own copy of the connection polling while it is open.
    val state = rememberConnectionBanner()
    var confirmDelete by remember { mutableStateOf(false) }
    if (confirmDelete) {
        AppAlertDialog(
            onDismissRequest = onClose,
            confirmButton = { TextButton(onClick = { scope.launch { deleteWaitingMessage(ctx, entry, onClose) } }, content = ComposableSingletons.ConnectionStatesKt.deleteText) },
            dismissButton = { TextButton(onClick = onClose, content = ComposableSingletons.ConnectionStatesKt.cancelText) },
            title = ComposableSingletons.ConnectionStatesKt.deleteTitle,
            text = ComposableSingletons.ConnectionStatesKt.deleteBody,
        )
        // While confirming, only the confirmation dialog is shown. Dismissing it closes everything
        // rather than returning to the waiting dialog.
        return
    }
    // Without a connection the shared OFFLINE error code supplies the texts;
    // otherwise the banner's waiting reason is shown.
    val code = if (state == ConnectionBanner.State.NO_CONNECTION) ErrorCode.OFFLINE else null
    AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(code?.title ?: R.string.chat_status_waiting)) },
        text = { Text(stringResource(code?.body ?: ConnectionBanner.waitingReason(state))) },
        confirmButton = {
            TextButton(onClick = { scope.launch { reconnectSignal(ctx); onClose() } }) {
                Text(stringResource(code?.primary ?: R.string.conn_retry))
            }
        },
        dismissButton = { TextButton(onClick = { confirmDelete = true }) { Text(stringResource(code?.secondary ?: R.string.action_delete)) } },
    )
}

/** Themed panel for a failed screen load: a fixed headline, the optional failure
 * detail, and a single "Try again" button. */
@Composable
fun LoadErrorPanel(
    detail: String?,
    onTryAgain: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {

        Text(
            stringResource(R.string.conn_couldnt_load),
            color = CherAmi.colors.text,
            style = MaterialTheme.typography.titleMedium,
        )
        // Blank details are skipped so no empty line or spacing gap appears.
        if (!detail.isNullOrBlank()) {
            // The service's own reason, verbatim.
            Text(
                detail,
                color = CherAmi.colors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Button(
            onClick = onTryAgain,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .height(52.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = CherAmi.colors.primary,
                contentColor = CherAmi.colors.onPrimary,
            ),
            content = ComposableSingletons.ConnectionStatesKt.retryLabel,
        )
    }
}

/** Sends what waited while the phone was offline: the outbox, then scheduled "when online" sends. */
private suspend fun notifyBackOnline(context: Context) {
    runCatching { SignalMessaging.flushOutbox(context) }
    runCatching { ChatExtrasStore.sendWhenOnline(context) }
}

/** Reconnects now: a sync with the relay, then a pass over the outbox. */
private suspend fun reconnectSignal(context: Context) {
    runCatching { SignalMessaging.sync(context) }
    runCatching { SignalMessaging.flushOutbox(context) }
}

/** Removes a message that is still waiting to send from this phone, then closes the dialog. */
private suspend fun deleteWaitingMessage(context: Context, entry: ChatEntry, onClose: () -> Unit) {
    SignalMessaging.deleteForMe(context, entry)
    onClose()
}
