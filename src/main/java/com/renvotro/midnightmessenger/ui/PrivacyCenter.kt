/*
 * Builds the privacy center screen, which gathers live state from several flows and the messaging
 * backend and turns each piece into a PrivacyCheck with a progress value and a weight. Each check
 * is paired with a fix action stored under the same id. The check list feeds PrivacyScore.score,
 * whose result drives ScoreRing. Each check is then drawn by CheckRow, which uses StatusBadge for
 * its leading mark. All three composables snap or skip their animations when reduced motion is on.
 * Otherwise they stagger row entry and badge bursts by the row index, so the effects cascade down
 * the list.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.privacy.HideIp
import com.renvotro.midnightmessenger.privacy.HideIpMode
import com.renvotro.midnightmessenger.privacy.CellTunnelController
import com.renvotro.midnightmessenger.privacy.TorController
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signal.SignalState
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The check list and actions map are rebuilt on every recomposition. Values fetched from
 * SignalMessaging are cached with remember keyed on state, so they reload only when the messaging
 * state changes. The fix callbacks are reached only through the actions map, so a check with no
 * entry there shows no fix button.
 */
@Composable
fun PrivacyCenterScreen(
    state: SignalState,
    onBack: () -> Unit,
    onFixChats: () -> Unit,
    onFixRecovery: () -> Unit,
    onFixTimers: () -> Unit,
    onOpenMessages: () -> Unit,
    onOpenNetwork: () -> Unit,
) {
    val context = LocalContext.current
    val appProtection = LocalAppProtection.current
    val openAppProtection = LocalOpenAppProtection.current
    val incognito by IncognitoKeyboard.state(context).collectAsState()
    val hideIpMode by HideIp.mode.collectAsState()
    val cellTunnel by CellTunnelController.status.collectAsState()
    val hideIpOn = hideIpMode != HideIpMode.OFF
    val tor by TorController.status.collectAsState()
    val lockedChats = rememberLockedChats()

    val signalReady = state is SignalState.Ready
    // The cells status comes from the messaging network, so it only loads once the app is ready.
    var cellsOn by remember { mutableStateOf<Boolean?>(null) }
    // Keyed on signalReady. cellsOn is reset to null first, so a value from an earlier ready
    // session is not shown after leaving Ready. If the call fails, or the status is missing or not
    // available, cellsOn stays null and no cells check is added.
    LaunchedEffect(signalReady) {
        cellsOn = null
        if (!signalReady) return@LaunchedEffect
        SignalMessaging.networkStatus().onSuccess { live ->
            cellsOn = live.status?.takeIf { it.available }?.cellsOn
        }
    }
    var showAlertedDialog by remember { mutableStateOf(false) }

    // Tri-state result. It is null while not ready, which leaves the recovery check out entirely.
    // Once ready, it is true when a creation time exists and false otherwise.
    val recoveryCreated = remember(state) {
        if (signalReady) SignalMessaging.recoveryCreatedAt() != null else null
    }
    val accounts = remember(state) {
        // Distinct account ids taken from the inbox entries, so an account with several entries is
        // counted once. For example, entries for accounts a, a and b give [a, b].
        if (signalReady) SignalMessaging.inbox().map { it.first.accountId }.distinct() else emptyList()
    }
    // Keyed on both state and accounts, so the count refreshes when the account list changes even
    // if state does not.
    val verifiedCount = remember(state, accounts) { accounts.count { SignalMessaging.isVerified(it) } }
    // Falls back to 0 when not ready, which the timers check reads as no default timer.
    val defaultTimer = remember(state) { if (signalReady) SignalMessaging.defaultTimer() else 0 }
    val timedConversations = remember(state, accounts) { accounts.count { SignalMessaging.timer(it) > 0 } }

    // Filled inside buildList next to each add, so every action sits under the same id as its
    // check. CheckRow later looks up actions by c.id.
    val actions = mutableMapOf<String, () -> Unit>()
    val checks = buildList {
        // Ready gives full progress and no fix label. Off, NeedsSetup and Unavailable give zero
        // progress with a state-specific fix label. Loading adds nothing, so the chats weight of
        // 25 is left out of the score while loading.
        when {
            signalReady -> add(PrivacyCheck("chats", context.getString(R.string.you_tile_private_chats), context.getString(R.string.you_check_chats_on), 1f, 25))
            state == SignalState.Off -> {
                add(PrivacyCheck("chats", context.getString(R.string.you_tile_private_chats), context.getString(R.string.you_tile_off_phone), 0f, 25, fixLabel = context.getString(R.string.action_turn_on)))
            }
            state == SignalState.NeedsSetup -> {
                add(PrivacyCheck("chats", context.getString(R.string.you_tile_private_chats), context.getString(R.string.you_tile_not_set_up), 0f, 25, fixLabel = context.getString(R.string.you_check_set_up)))
            }
            state is SignalState.Unavailable -> {
                add(PrivacyCheck("chats", context.getString(R.string.you_tile_private_chats), context.getString(R.string.you_tile_cant_connect), 0f, 25, fixLabel = context.getString(R.string.you_check_check)))
            }
            state == SignalState.Loading -> Unit
        }
        actions["chats"] = onFixChats
        // Only runs once the messaging state is Ready. A missing recovery gives zero progress and
        // a make-one fix label.
        if (recoveryCreated != null) {
            add(PrivacyCheck("recovery", context.getString(R.string.you_tile_recovery), context.getString(if (recoveryCreated) R.string.you_tile_made else R.string.you_check_not_made), if (recoveryCreated) 1f else 0f, weight = 20, fixLabel = if (recoveryCreated) null else context.getString(R.string.you_check_make_one)))
            actions["recovery"] = onFixRecovery
        }
        // Both checks are fixed from the App Protection screen.
        if (appProtection.ready) {
            // Both the lock and the screens checks have weight 10 and are all-or-nothing: progress
            // is 1 when the setting is on and 0 when it is off.
            val locked = appProtection.settings.enabled
            add(PrivacyCheck("lock", context.getString(R.string.you_tile_app_lock), context.getString(if (locked) R.string.state_on else R.string.state_off), if (locked) 1f else 0f, weight = 10, fixLabel = if (locked) null else context.getString(R.string.action_turn_on)))
            val blocked = appProtection.settings.protectScreens
            add(PrivacyCheck("screens", context.getString(R.string.you_check_screenshots), context.getString(if (blocked) R.string.you_check_screens_blocked else R.string.you_check_screens_allowed), if (blocked) 1f else 0f, weight = 10, fixLabel = if (blocked) null else context.getString(R.string.action_block)))
            actions["lock"] = openAppProtection
            actions["screens"] = openAppProtection
        }
        // The fix action can only turn the incognito keyboard on, and the fix label appears only
        // while it is off.
        val keyboard = incognito
        add(PrivacyCheck("keyboard", context.getString(R.string.you_check_keyboard), context.getString(if (keyboard) R.string.you_check_keyboard_on else R.string.state_off), if (keyboard) 1f else 0f, weight = 10, fixLabel = if (keyboard) null else context.getString(R.string.action_turn_on)))
        actions["keyboard"] = { IncognitoKeyboard.setEnabled(context, true) }
        // Any mode other than OFF counts as fully done. The status text also reflects the Tor and
        // cell tunnel status. The fix action always selects the TOR mode.
        add(PrivacyCheck("hideip", context.getString(R.string.you_hideip_label), HideMyIpText.localizedStatus(context, hideIpMode, tor, cellTunnel), if (hideIpOn) 1f else 0f, weight = 10, fixLabel = if (hideIpOn) null else context.getString(R.string.action_turn_on)))
        actions["hideip"] = { HideIp.setMode(context, HideIpMode.TOR) }
        // When verifiedProgress returns null, no safety check is added. Its progress can be
        // fractional, and any value below 1 shows the verify-in-chat fix label.
        if (signalReady) PrivacyScore.verifiedProgress(verifiedCount, accounts.size)?.let {
            add(PrivacyCheck("safety", context.getString(R.string.you_check_safety_numbers), context.getString(R.string.you_check_verified_count, verifiedCount, accounts.size), it, weight = 10, fixLabel = if (it < 1f) context.getString(R.string.you_check_verify_in_chat) else null))
            actions["safety"] = onOpenMessages
        }
        if (signalReady) {
            // Both timer paths count: a set default and a per-conversation timer.
            val anyTimer = defaultTimer > 0 || timedConversations > 0
            add(PrivacyCheck(
                "timers", context.getString(R.string.you_check_disappearing), when {
                    // The plural form is chosen from the number of timed conversations, which is
                    // also passed as the format argument. For example, 3 selects the plural for
                    // three.
                    defaultTimer > 0 && timedConversations > 0 -> context.resources.getQuantityString(R.plurals.you_check_default_and_timed, timedConversations, timedConversations)
                    defaultTimer > 0 -> context.getString(R.string.you_check_default_timer_on)
                    timedConversations > 0 -> context.resources.getQuantityString(R.plurals.you_check_timed_chats, timedConversations, timedConversations)
                    else -> context.getString(R.string.you_check_not_used)
                }, if (anyTimer) 1f else 0f, weight = 5, fixLabel = if (anyTimer) null else context.getString(R.string.you_check_set_default),
            ))
            actions["timers"] = onFixTimers
        }
        // The cells check always has full progress and weight 0, so it is listed but never scored.
        // It always offers an open action.
        cellsOn?.let {
            add(PrivacyCheck("cells", context.getString(R.string.you_tile_cells), context.getString(if (it) R.string.you_check_cells_on else R.string.state_off), 1f, 0, fixLabel = context.getString(R.string.action_open)))
            actions["cells"] = onOpenNetwork
        }
        // An informational row with weight 0 and no entry in actions, so it never shows a fix
        // button.
        add(PrivacyCheck("alerts", context.getString(R.string.you_check_alerts), context.getString(R.string.you_check_alerts_generic), 1f, 0))
        // Added only after the locked-chat ids have loaded. The status text is built from their
        // count.
        if (lockedChats.ready) add(PrivacyCheck("locked", context.getString(R.string.you_check_locked_chats), lockedChatsStatus(context, lockedChats.ids.size), 1f, 0))
    }
    // Null is handled below by showing a nothing-to-score message instead of the ring.
    val score = PrivacyScore.score(checks)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
            }
            Text(
                stringResource(R.string.you_privacy_center_title),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // Only sets the flag; the dialog itself is drawn after the Column, so it sits above
            // the screen content.
            TextButton(onClick = { showAlertedDialog = true }) { Text(stringResource(R.string.you_alerted_question)) }
        }

        Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
            if (score != null) ScoreRing(score) else Text(stringResource(R.string.you_nothing_to_score), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(
            stringResource(R.string.you_privacy_center_intro),
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The index is passed down so each row can delay its entry and badge animations by its
            // position.
            checks.forEachIndexed { i, c ->
                CheckRow(c, index = i, onFix = actions[c.id])
            }
        }
    }
    // Both the dismiss request and the OK button clear the same flag, which closes the dialog.
    if (showAlertedDialog) {
        AppAlertDialog(
            onDismissRequest = { showAlertedDialog = false },
            title = { Text(stringResource(R.string.you_alerted_title)) },
            text = { Text(stringResource(R.string.you_alerted_body)) },
            confirmButton = { TextButton(onClick = { showAlertedDialog = false }) { Text(stringResource(R.string.common_ok)) } },
        )
    }
}

/**
 * An animated arc that fills from 0 to the score, drawn with a sweep gradient in the app's colors.
 */
@Composable
private fun ScoreRing(score: Int) {
    val reducedMotion = rememberReducedMotion()
    val scheme = MaterialTheme.colorScheme
    val target = score / 100f
    // Created once per ring. With reduced motion it starts at the target, so nothing animates.
    val sweep = remember { Animatable(if (reducedMotion) target else 0f) }
    // Re-runs when score changes, moving from the current sweep to the new one. For example, a
    // score of 80 becomes a sweep of 0.8, which draws an arc of 288 degrees.
    LaunchedEffect(score) {
        if (reducedMotion) sweep.snapTo(score / 100f)
        else sweep.animateTo(score / 100f, tween(1400, easing = FastOutSlowInEasing))
    }
    val brush = Brush.sweepGradient(listOf(MidnightPalette.glow, scheme.primary, MidnightPalette.live, MidnightPalette.glow))
    val band = stringResource(PrivacyScore.labelRes(score))
    val description = stringResource(R.string.you_score_description, score, band)
    Box(
        Modifier
            .size(196.dp)
            .semantics(mergeDescendants = true) { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(196.dp)) {
            // The arc oval is inset by half the stroke width so the thick stroke stays inside the
            // canvas. For example, a 196dp canvas with a 16dp stroke gives an oval 180dp across,
            // offset by 8dp.
            val stroke = 16.dp.toPx()
            val inset = stroke / 2
            // A faint full-circle track drawn under the score arc.
            drawArc(scheme.onSurfaceVariant.copy(alpha = 0.15f), 0f, 360f, useCenter = false, topLeft = Offset(inset, inset), size = Size(size.width - stroke, size.height - stroke), style = Stroke(stroke))
            // Starts at -90 degrees, the top of the circle, and sweeps clockwise by the animated
            // fraction. The round caps soften both ends.
            drawArc(brush, -90f, sweep.value * 360f, useCenter = false, topLeft = Offset(inset, inset), size = Size(size.width - stroke, size.height - stroke), style = Stroke(width = stroke, cap = StrokeCap.Round))
            // A glowing head so the leading edge reads as a moving mark.
            val angle = Math.toRadians(-90.0 + sweep.value * 360.0)
            // The radius matches the stroke centerline, so the head sits on the arc's leading
            // edge.
            val radius = (size.width - stroke) / 2f
            val head = Offset(center.x + radius * kotlin.math.cos(angle).toFloat(), center.y + radius * kotlin.math.sin(angle).toFloat())
            // The head is hidden below 1% of the sweep, so no glow shows at the top when the ring
            // is empty.
            if (sweep.value > 0.01f) drawCircle(MidnightPalette.glow.copy(alpha = 0.35f), radius = stroke * 0.9f, center = head)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The number is derived from the animated sweep, so it counts up with the arc instead
            // of jumping straight to the score.
            Text("${(sweep.value * 100).roundToInt()}", color = scheme.onSurface, fontSize = AppType.displayMedium, fontWeight = FontWeight.Bold)
            Text(band, color = scheme.primary, style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Composable
private fun CheckRow(check: PrivacyCheck, index: Int, onFix: (() -> Unit)?) {
    val reducedMotion = rememberReducedMotion()
    val scheme = MaterialTheme.colorScheme
    // Rows fade and rise in one by one.
    val appear = remember { Animatable(if (reducedMotion) 1f else 0f) }
    // Keyed on Unit, so the entry animation plays once per row instance. For example, row 3 waits
    // 360ms and is fully shown at 740ms.
    LaunchedEffect(Unit) {
        if (reducedMotion) return@LaunchedEffect
        kotlinx.coroutines.delay(index * 120L)
        appear.animateTo(1f, tween(380))
    }
    // A row counts as done only at full progress, so partial values such as fractional safety
    // progress stay undone.
    val done = check.progress >= 1f
    // Unscored rows, those with weight 0, always use the neutral color whatever their progress.
    // Scored rows are colored done, partial or zero.
    val tint = when {
        check.weight == 0 -> scheme.onSurfaceVariant
        done -> MidnightPalette.live
        check.progress > 0f -> scheme.primary
        else -> scheme.error
    }
    Surface(
        Modifier
            .fillMaxWidth()
            .graphicsLayer { alpha = appear.value; translationY = (1f - appear.value) * 40f }
            .semantics(mergeDescendants = true) { contentDescription = "${check.title}: ${check.status}" },
        shape = midnightShape(18.dp),
        color = scheme.surface,
    ) {
        Row(Modifier.heightIn(min = 64.dp).padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The burst and check mark are shown only for scored rows that are done. The burst
            // starts 300ms after the row's own delay, so row 2 bursts at 540ms, while the row is
            // still fading in.
            StatusBadge(done = done && check.weight > 0, tint = tint, burstDelay = index * 120L + 300L)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(check.title, style = MaterialTheme.typography.labelLarge, color = scheme.onSurface)
                Text(check.status, style = MaterialTheme.typography.bodySmall, color = tint, fontWeight = FontWeight.SemiBold)
                if (check.weight == 0) Text(stringResource(R.string.you_not_scored), fontSize = AppType.labelMedium, color = scheme.onSurfaceVariant)
            }
            // The button needs both an action and a label. A done row with an action still hides
            // it, because its fixLabel is null.
            if (onFix != null && check.fixLabel != null) TextButton(onClick = onFix) { Text(check.fixLabel) }
        }
    }
}

/** Done rows get a burst of radiating lines and a check; others get a dot. */
@Composable
private fun StatusBadge(done: Boolean, tint: Color, burstDelay: Long) {
    val reducedMotion = rememberReducedMotion()
    // It starts at 1 when no burst will play, which hides the burst lines and leaves the badge at
    // full scale.
    val burst = remember { Animatable(if (reducedMotion || !done) 1f else 0f) }
    // Keyed on done, so a row that becomes done later snaps back to 0 and replays the burst after
    // its delay.
    LaunchedEffect(done) {
        if (!done || reducedMotion) return@LaunchedEffect
        burst.snapTo(0f)
        kotlinx.coroutines.delay(burstDelay)
        burst.animateTo(1f, tween(600))
    }
    Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
        // The lines are drawn only while the burst is running; once it reaches 1 the canvas is
        // left out.
        if (done && burst.value < 1f) Canvas(Modifier.size(40.dp)) {
            val r = burst.value
            for (i in 0 until 8) {
                val a = Math.toRadians(i * 45.0)
                // Each of the eight lines, one every 45 degrees, moves outward from 0.25 to 0.5 of
                // the badge size. At the same time its length shrinks from 0.15 to 0 and it fades
                // out. For example, at r 0.5 a line runs from 0.375 to 0.45 of the size.
                val from = size.minDimension * (0.25f + 0.25f * r)
                val to = from + size.minDimension * 0.15f * (1f - r)
                drawLine(
                    tint.copy(alpha = 1f - r),
                    Offset(center.x + from * kotlin.math.cos(a).toFloat(), center.y + from * kotlin.math.sin(a).toFloat()),
                    Offset(center.x + to * kotlin.math.cos(a).toFloat(), center.y + to * kotlin.math.sin(a).toFloat()),
                    strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round,
                )
            }
        }
        // The done badge grows from 0.6 to full scale, reaching full once the burst passes 0.625,
        // since 1 divided by 1.6 is 0.625. For example, r 0.25 gives a scale of 0.4 × 0.4 + 0.6 =
        // 0.76.
        val scale = if (done) min(1f, burst.value * 1.6f) * 0.4f + 0.6f else 1f
        Box(
            Modifier
                .size(30.dp)
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .clip(CircleShape)
                .background(tint.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            // The check icon has no content description because the row's merged semantics already
            // read the status aloud.
            if (done) Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
            else Box(Modifier.size(8.dp).clip(CircleShape).background(tint))
        }
    }
}
