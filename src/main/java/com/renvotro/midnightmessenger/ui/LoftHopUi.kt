package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import android.content.Context
import android.widget.Toast
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.privacy.LoftHopSetting
import com.renvotro.midnightmessenger.signal.LoftRoute
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signal.loftName
import com.renvotro.midnightmessenger.signalpilot.LoftHopRoute
import kotlinx.coroutines.launch

/**
 * Top-level lambdas are created once, so every button using one gets the same instance on each
 * recomposition.
 */
private val sendDirectlyButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.loft_hop_send_directly)) }

private val keepWaitingTextButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.loft_hop_keep_waiting)) }

private val checkDirectlyButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.loft_hop_check_directly)) }

/**
 * Shows the same keep-waiting string resource as keepWaitingTextButtonContent.
 */
private val keepWaitingTextButtonContent2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.loft_hop_keep_waiting)) }

/** Settings row for Loft Hop. */
@Composable
fun LoftHopRow() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { LoftHopSetting.install(context) }
    val enabled by LoftHopSetting.enabled.collectAsState()
    // Starts as Unknown rather than null, so until the check finishes the row shows the unknown
    // reason and the switch stays disabled unless Loft Hop is already on.
    var unavailable by remember { mutableStateOf<LoftHopRoute.Unavailable?>(LoftHopRoute.Unavailable.Unknown) }
    var checked by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Null here means nothing blocks the route; `checked` is set after, so `available` only
        // turns true once a result has been stored.
        unavailable = SignalMessaging.loftHopAvailability()
        checked = true
    }
    // Which Loft carried your last message, and whether that route is live.
    var route by remember { mutableStateOf<LoftRoute.Route?>(null) }
    LaunchedEffect(Unit) {
        route = LoftRoute.of(SignalMessaging.loftHopLastSend(), SignalMessaging.networkStatus().getOrNull()?.status, System.currentTimeMillis())
    }
    val title = stringResource(R.string.loft_hop_title)
    val stateLabel = stringResource(if (enabled) R.string.state_on else R.string.state_off)
    // The route was checked and nothing blocks it.
    val available = checked && unavailable == null
    Column(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 44.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(title, color = MaterialTheme.colorScheme.onSurface)
                Text(
                    stringResource(R.string.loft_hop_tag),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = AppType.labelMedium,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Enabled when on or available, so a switch that is already on can always be turned
            // off, even when the route is blocked.
            Switch(
                checked = enabled,
                onCheckedChange = {
                    LoftHopSetting.set(context, it)
                    SignalMessaging.loftHopChanged()
                    if (!it) scope.launch { showLoftHopOffNotice(context) }
                },
                modifier = Modifier.semantics(mergeDescendants = false) {
                    contentDescription = title
                    stateDescription = stateLabel
                },
                enabled = enabled || available,
            )
        }
        Text(
            stringResource(R.string.loft_hop_footnote),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
        // Nothing is shown when `unavailable` is null.
        loftHopReason(unavailable)?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
        route?.let { r ->
            val carried = r.relay?.let { stringResource(R.string.loft_hop_receipt_through, loftName(it.id, context = context)) }
                ?: stringResource(R.string.loft_hop_receipt_direct)
            Text(
                stringResource(R.string.loft_hop_receipt_label) + ": " + carried + (if (r.active) " · " + stringResource(R.string.cell_live) else ""),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
        if (enabled) Text(
            stringResource(R.string.loft_hop_on_note),
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = AppType.labelMedium,
        )
        Text(
            stringResource(R.string.loft_hop_how_it_waits),
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
        Text(
            stringResource(R.string.loft_hop_untested),
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
    }
}

/** Why Loft Hop is unavailable. Null when nothing blocks it. */
@Composable
fun loftHopReason(unavailable: LoftHopRoute.Unavailable?): String? = when (unavailable) {
    null -> null
    LoftHopRoute.Unavailable.Unknown -> stringResource(R.string.loft_hop_reason_unknown)
    LoftHopRoute.Unavailable.HomeKeyNotTrusted -> stringResource(R.string.loft_hop_reason_key)
    LoftHopRoute.Unavailable.HomeDoesNotOffer -> stringResource(R.string.loft_hop_reason_not_offered)
    is LoftHopRoute.Unavailable.NotEnoughLofts -> pluralStringResource(
        R.plurals.loft_hop_reason_not_enough,
        unavailable.count,
        unavailable.count,
    )
}

/** Banner offering to send the messages waiting for the peer, or to resume when none are counted. */
@Composable
fun LoftHopWaitingBanner(peerAccountId: String, revision: Any?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val enabled by LoftHopSetting.enabled.collectAsState()
    // Both values are recomputed only when `revision` or `enabled` changes; while off, `waiting`
    // is false and `count` is 0, so the banner is hidden.
    val waiting = remember(revision, enabled) { enabled && SignalMessaging.loftHopWaiting() }
    val count = remember(revision, enabled) { if (enabled) SignalMessaging.loftHopWaitingCount(peerAccountId) else 0 }
    // Reset for each peer. -1 lets the paused banner (count 0) show at first, because 0 <= -1 is
    // false.
    var dismissedAt by remember(peerAccountId) { mutableIntStateOf(-1) }
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    // Hidden when nothing waits or when the count has not risen past the dismissed level.
    // Dismissed at 3, a count of 3 stays hidden and 4 shows it again.
    if (!waiting || count <= dismissedAt) return
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A zero count while waiting means nothing is counted for this peer, so the resume
            // form is offered instead of sending.
            if (count > 0) {
                Text(
                    stringResource(R.string.loft_hop_waiting_title),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    pluralStringResource(R.plurals.loft_hop_waiting_body, count, count),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    fontSize = AppType.bodySmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = {
                            sending = true
                            scope.launch { sendNextDirectlyForWaitingBanner(context, peerAccountId, sendingState) }
                        },
                        enabled = !sending,
                        content = sendDirectlyButtonContent,
                    )
                    // Storing the current count hides the banner until more messages wait than
                    // were dismissed.
                    TextButton(onClick = { dismissedAt = count }, enabled = !sending, content = keepWaitingTextButtonContent)
                }
            } else {
                Text(
                    stringResource(R.string.loft_hop_paused_title),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(R.string.loft_hop_paused_body),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    fontSize = AppType.bodySmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = {
                            sending = true
                            scope.launch { checkDirectlyOnceForBanner(context, sendingState) }
                        },
                        enabled = !sending,
                        content = checkDirectlyButtonContent,
                    )
                    // Storing 0 hides the paused banner, which has count 0, but any later count of
                    // 1 or more brings the banner back.
                    TextButton(onClick = { dismissedAt = 0 }, enabled = !sending, content = keepWaitingTextButtonContent2)
                }
            }
        }
    }
}

/**
 * The Loft Hop line for a sent message.
 * Returns Triple(label, detail, throughLoft).
 */
@Composable
fun loftHopReceipt(peerAccountId: String, isGroup: Boolean = false): Triple<String, String, Boolean> {
    val context = LocalContext.current
    // The remembered values have no keys, so they are read once on first composition and kept
    // while this receipt stays composed.
    val isOn = remember { LoftHopSetting.isOn(context) }
    val taken = remember {
        // Groups never report a taken route or a waiting count.
        if (isGroup) null else SignalMessaging.loftHopTaken(peerAccountId)
    }
    val waiting = remember {
        !isGroup && SignalMessaging.loftHopWaitingCount(peerAccountId) > 0
    }
    // Every Taken case maps to the same label; only the detail changes, and only Through sets the
    // third value to true.
    return when (val result = LoftHopRoute.receipt(isOn, null, taken, waiting)) {
        LoftHopRoute.Taken.Off ->
            Triple(stringResource(R.string.loft_hop_receipt_label), stringResource(R.string.loft_hop_receipt_off), false)
        is LoftHopRoute.Taken.NotEnough ->
            Triple(
                stringResource(R.string.loft_hop_receipt_label),
                pluralStringResource(R.plurals.loft_hop_receipt_not_enough, result.count, result.count),
                false,
            )
        is LoftHopRoute.Taken.Through ->
            Triple(
                stringResource(R.string.loft_hop_receipt_label),
                stringResource(R.string.loft_hop_receipt_through, loftName(result.relayCell, context = context)),
                true,
            )
        LoftHopRoute.Taken.SentDirectly ->
            Triple(stringResource(R.string.loft_hop_receipt_label), stringResource(R.string.loft_hop_receipt_direct), false)
        LoftHopRoute.Taken.Waiting ->
            Triple(stringResource(R.string.loft_hop_receipt_label), stringResource(R.string.loft_hop_receipt_waiting), false)
        LoftHopRoute.Taken.Ready ->
            Triple(stringResource(R.string.loft_hop_receipt_label), stringResource(R.string.loft_hop_receipt_ready), false)
    }
}

/** Tells the user, once they turn Loft Hop off, that waiting messages now go directly. */
private suspend fun showLoftHopOffNotice(context: Context) = withContext(Dispatchers.Main) {
    Toast.makeText(context, context.getString(R.string.shell_loft_hop_off), Toast.LENGTH_LONG).show()
}
