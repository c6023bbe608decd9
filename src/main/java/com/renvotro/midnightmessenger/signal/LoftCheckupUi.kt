/*
 * Builds a card that reviews privacy settings and lets the user jump to the screen for each one.
 * LoftCheckupCard gathers current values from SignalMessaging, HideIp, the quiet-hours flow, the
 * app-protection local and PrivacyTricksStore into one LoftCheckup.Snapshot, and LoftCheckup.items
 * turns that into graded items. Items needing attention are listed first, OK items sit behind an
 * expandable count, and each row's wording comes from lineText while its button hands the item's
 * target to the caller's onOpen. Whether the card shows, and whether the checkup is on at all, is
 * read from and written to LoftCheckupStore.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.notifications.AndroidQuietHours
import com.renvotro.midnightmessenger.notifications.DoNotDisturb
import com.renvotro.midnightmessenger.privacy.HideIp
import com.renvotro.midnightmessenger.privacy.HideIpMode
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.PreferenceToggle
import com.renvotro.midnightmessenger.ui.midnightShape
import com.renvotro.midnightmessenger.ui.rememberAppHaptic
import com.renvotro.midnightmessenger.ui.LocalAppProtection
import java.time.Instant

/**
 * The "Loft Checkup" card: a short list of privacy-posture items, each suggestion one tap
 * away from the screen where it can be changed (the tap only opens that screen). "Done"
 * marks the checkup as done and hides the card.
 */
@Composable
fun LoftCheckupCard(onOpen: (LoftCheckup.Target) -> Unit) {
    val context = LocalContext.current
    // Visibility is read from the store once when the card enters composition and afterwards
    // changes only through the Done button; returning early here skips every read below, so
    // nothing is gathered while the card is hidden.
    var visible by remember { mutableStateOf(LoftCheckupStore.due(context)) }
    if (!visible) return

    // When the app-protection state is not ready, the app-lock value is passed as null (unknown)
    // rather than false.
    val locked = LocalAppProtection.current
    // Collected as state so that changing the hide-IP mode recomposes the card and regrades the
    // items.
    val hideIp by HideIp.mode.collectAsState()
    // The quiet-hours state supplies the DND status; it may be null.
    val quiet by AndroidQuietHours.state(context).collectAsState()
    // Read again on each recomposition and used both for the DND check and for the item grading,
    // so both see the same moment.
    val now = System.currentTimeMillis()
    // The backup status is fetched once and kept across recompositions, unlike the other
    // SignalMessaging reads, which run again each time.
    val backup = remember { SignalMessaging.autoBackupStatus() }

    // Unknown values stay null in the snapshot: an unknown device count stays null through ?.plus,
    // while a known count of 2 linked devices becomes 3. The backup problem becomes a plain flag
    // that is true whenever any problem is reported.
    val items = LoftCheckup.items(
        LoftCheckup.Snapshot(
            readReceipts = SignalMessaging.readReceiptsEnabled(),
            typing = SignalMessaging.typingIndicatorsEnabled(),
            // The linked (secondary) devices plus this one.
            devices = SignalMessaging.ownDeviceCountIfKnown()?.plus(1),
            backupOn = backup?.on,
            backupAt = backup?.uploadedAt,
            backupProblem = backup?.problem != null,
            appLock = if (locked.ready) locked.settings.enabled else null,
            hideIp = hideIp != HideIpMode.OFF,
            sealedSender = SignalMessaging.sealedSenderEnabled(),
            delaySends = PrivacyTricksStore.delaySends(context),
            undoSend = PrivacyTricksStore.undoSend(context),
            dnd = quiet?.settings?.let {
                // DND counts as active only when quiet-hours settings exist and DoNotDisturb says
                // they are in force at now; missing settings give false. dndForever is true only
                // when the end time is exactly Long.MAX_VALUE.
                DoNotDisturb.isActive(it, Instant.ofEpochMilli(now))
            } ?: false,
            dndForever = quiet?.settings?.dndUntil == Long.MAX_VALUE,
        ),
        now = now,
    )
    // Nothing to show: leave the card out.
    if (items.isEmpty()) return

    val haptic = rememberAppHaptic()
    val colors = CherAmi.colors
    val material = MaterialTheme.colorScheme
    // The two filters split the items by level while keeping the order LoftCheckup.items returned;
    // SUGGEST and NOTE items both land in attention.
    val attention = items.filter { it.level != LoftCheckup.Level.OK }
    val fine = items.filter { it.level == LoftCheckup.Level.OK }
    // The "fine" rows start folded away behind a count.
    var showFine by rememberSaveable { mutableStateOf(false) }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = midnightShape(16.dp),
        color = colors.surface,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Shield,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = colors.brass,
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.lcu_title),
                        modifier = Modifier.semantics { heading() },
                        color = colors.text,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = stringResource(R.string.lcu_intro),
                        color = material.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // With no attention items, a reassuring line stands in their place; any OK rows still
            // follow behind their count.
            if (attention.isEmpty()) {
                Text(
                    text = stringResource(R.string.lcu_all_fine),
                    color = colors.text,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            attention.forEach { item -> CheckupLine(item, onOpen) }

            if (fine.isNotEmpty()) {
                // Tapping flips showFine; the label shows the number of OK items while they are
                // folded and a hide action while they are open.
                TextButton(
                    onClick = { showFine = !showFine },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(
                        if (showFine) stringResource(R.string.lcu_hide_fine)
                        else stringResource(R.string.lcu_fine_count, fine.size),
                    )
                }
                if (showFine) fine.forEach { item -> CheckupLine(item, onOpen) }
            }

            // A note on turning the checkup off, and a "Done" button that marks it done
            // and hides the card.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.lcu_turn_off_note),
                    modifier = Modifier.weight(1f),
                    color = material.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Gives haptic feedback, records completion in the store, then clears visible, so
                // the next recomposition returns at the visibility check.
                TextButton(
                    onClick = {
                        haptic(AppHaptic.SELECT)
                        LoftCheckupStore.markDone(context)
                        visible = false
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(stringResource(R.string.action_done)) }
            }
        }
    }
}

@Composable
private fun CheckupLine(item: LoftCheckup.Item, onOpen: (LoftCheckup.Target) -> Unit) {
    val colors = CherAmi.colors

    val text = lineText(item)

    // Action label for the item; OK items get none.
    val action = when (item.level) {
        LoftCheckup.Level.SUGGEST -> stringResource(R.string.lcu_action_set_up)
        LoftCheckup.Level.NOTE -> stringResource(R.string.lcu_action_review)
        LoftCheckup.Level.OK -> null
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and tint both follow the level: a check for OK and an info mark otherwise, coloured
        // warning for SUGGEST, muted for NOTE and success for OK.
        Icon(
            if (item.level == LoftCheckup.Level.OK) Icons.Default.CheckCircle else Icons.Default.Info,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = when (item.level) {
                LoftCheckup.Level.SUGGEST -> colors.warning
                LoftCheckup.Level.NOTE -> colors.muted
                LoftCheckup.Level.OK -> colors.success
            },
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colors.text,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (action != null) {
            // Opens the item's target screen.
            TextButton(
                onClick = { onOpen(item.target) },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(action) }
        }
    }
}

// Plain text for the item's current state.
@Composable
internal fun lineText(item: LoftCheckup.Item): String {
    // Picks the string by item id and then by level or reason; every Id case must be handled here
    // because the when is used as a value.
    return when (item.id) {
        // A null reason means the backup is fine; OLD shows the age in days, falling back to 0
        // when days is absent.
        LoftCheckup.Id.BACKUP -> when (item.reason) {
            null -> stringResource(R.string.lcu_backup_ok)
            LoftCheckup.BackupReason.OFF -> stringResource(R.string.lcu_backup_off)
            LoftCheckup.BackupReason.NEVER -> stringResource(R.string.lcu_backup_never)
            LoftCheckup.BackupReason.PROBLEM -> stringResource(R.string.lcu_backup_problem)
            LoftCheckup.BackupReason.OLD -> stringResource(R.string.lcu_backup_old, item.days ?: 0)
        }
        LoftCheckup.Id.APP_LOCK -> stringResource(
            if (item.level == LoftCheckup.Level.OK) R.string.lcu_lock_on else R.string.lcu_lock_off,
        )
        // The note string takes the device count, showing 0 if none was given.
        LoftCheckup.Id.LINKED_DEVICES ->
            if (item.level == LoftCheckup.Level.OK) stringResource(R.string.lcu_devices_ok)
            else stringResource(R.string.lcu_devices_note, item.count ?: 0)
        // For receipts and typing an OK level means the feature is off, so the OK string states
        // off; hide IP and sealed sender are the reverse, where OK means on.
        LoftCheckup.Id.READ_RECEIPTS -> stringResource(
            if (item.level == LoftCheckup.Level.OK) R.string.lcu_receipts_off else R.string.lcu_receipts_on,
        )
        LoftCheckup.Id.TYPING -> stringResource(
            if (item.level == LoftCheckup.Level.OK) R.string.lcu_typing_off else R.string.lcu_typing_on,
        )
        LoftCheckup.Id.HIDE_IP -> stringResource(
            if (item.level == LoftCheckup.Level.OK) R.string.lcu_hideip_on else R.string.lcu_hideip_off,
        )
        LoftCheckup.Id.SEALED_SENDER -> stringResource(
            if (item.level == LoftCheckup.Level.OK) R.string.lcu_sealed_on else R.string.lcu_sealed_off,
        )
        LoftCheckup.Id.SENDING -> stringResource(
            when {
                // The level check comes first, so a non-OK item always reads as delay off whatever
                // undoSend holds; only an OK item distinguishes delay with undo from plain delay.
                item.level != LoftCheckup.Level.OK -> R.string.lcu_delay_off
                item.undoSend == true -> R.string.lcu_delay_on_undo
                else -> R.string.lcu_delay_on
            },
        )
        // The text looks only at forever, not at level: true gives the forever wording, false or
        // null the plain on wording.
        LoftCheckup.Id.DND -> stringResource(
            if (item.forever == true) R.string.lcu_dnd_forever else R.string.lcu_dnd_on,
        )
    }
}

/**
 * Settings row that turns the checkup on or off.
 */
@Composable
fun LoftCheckupToggle() {
    val context = LocalContext.current
    // The switch starts from the stored value, and each change updates local state and the store
    // together, so the row and the saved setting stay in step.
    var on by remember { mutableStateOf(LoftCheckupStore.enabled(context)) }
    PreferenceToggle(
        title = stringResource(R.string.lcu_setting_title),
        detail = stringResource(R.string.lcu_setting_detail),
        checked = on,
        onCheckedChange = {
            on = it
            LoftCheckupStore.setEnabled(context, it)
        },
    )
}
