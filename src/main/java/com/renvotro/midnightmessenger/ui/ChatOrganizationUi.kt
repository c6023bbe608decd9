/*
 * Compose building blocks for organising conversations: an inbox filter bar, status icons for a
 * chat row, a clock that re-ticks at mute deadlines, and a per-chat actions dialog. The dialog
 * reads a ChatOptionsState snapshot and falls back to defaults when the chat has no entry. It
 * switches between its views with local flags, all keyed on the conversation id. Pin, retention
 * and mute writes go through one save helper, which allows one write at a time and closes the
 * dialog on success. Mute editing pairs the pending deadline with the ticking clock so Apply turns
 * itself off once that moment passes, and muteSummary turns stored deadlines into display text.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.AndroidChatOptions
import com.renvotro.midnightmessenger.data.ChatMuteChoice
import com.renvotro.midnightmessenger.data.ChatMutePolicy
import com.renvotro.midnightmessenger.data.ChatOptions
import com.renvotro.midnightmessenger.data.ChatOptionsState
import com.renvotro.midnightmessenger.data.LocalMessageTimer
import com.renvotro.midnightmessenger.messaging.PrivateRetentionPreset
import com.renvotro.midnightmessenger.model.Conversation
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Read again on each access during composition, so the colour follows the active MaterialTheme
 * instead of being captured once.
 */
private val Accent @Composable get() = MaterialTheme.colorScheme.primary
private val Muted @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

/**
 * Taps only report the tapped filter through onSelect; the highlighted chip comes from the
 * caller's selected value.
 */
@Composable
internal fun InboxFilterBar(
    selected: InboxFilter,
    counts: Map<InboxFilter, Int> = emptyMap(),
    unavailable: Set<InboxFilter> = emptySet(),
    enabled: Boolean = true,
    onSelect: (InboxFilter) -> Unit,
) {
    // Plain remember keeps the expanded state while the bar stays composed, but it is not saved
    // across configuration changes.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // distinct() drops the extra entry when the selection is already ALL, UNREAD or DRAFTS, so
        // the collapsed bar shows three chips in that case and four when any other filter is
        // selected.
        val visible = if (expanded) InboxFilter.entries else listOf(InboxFilter.ALL, InboxFilter.UNREAD, InboxFilter.DRAFTS, selected).distinct()
        for (filter in visible) {
            // Unavailable wins over a known count, so a filter in both collections shows the
            // ellipsis, and a filter in neither shows its bare label.
            val count = when {
                filter in unavailable -> " · …"
                filter in counts -> " · ${counts[filter]}"
                else -> ""
            }
            // Every chip shares one enabled flag, so a disabled bar still shows its counts but
            // ignores taps.
            FilterChip(
                selected = selected == filter,
                onClick = { onSelect(filter) },
                label = { Text(filter.label + count) },
                enabled = enabled,
            )
        }
        // Collapsed, the bar shows only the core filters plus the current selection.
        TextButton(onClick = { expanded = !expanded }) {
            Text(stringResource(if (expanded) R.string.main_less else R.string.action_more))
        }
    }
}

/**
 * Draws only the icons whose flags apply, so an unpinned, unmuted chat on the KEEP code renders an
 * empty row. Any other code is resolved through PrivateRetentionPreset.fromCode, and its title
 * goes into the timer icon's content description.
 */
@Composable
internal fun ChatStatusIcons(pinned: Boolean, muted: Boolean, privateRetentionCode: String = "KEEP") {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        if (pinned) Icon(Icons.Default.PushPin, stringResource(R.string.main_pinned_conversation), Modifier.size(14.dp), tint = Accent)
        if (muted) Icon(Icons.Default.NotificationsOff, stringResource(R.string.main_sms_alerts_muted), Modifier.size(14.dp), tint = Muted)
        if (privateRetentionCode != "KEEP") {
            val preset = PrivateRetentionPreset.fromCode(privateRetentionCode)
            Icon(Icons.Default.Timer, stringResource(R.string.main_local_timer_icon, preset.title), Modifier.size(14.dp), tint = Accent)
        }
    }
}

/**
 * Returns a wall-clock time that recomposes callers when a finite mute deadline in options passes,
 * so anything derived from it flips without user input. The effect restarts when the options map
 * or the lifecycle changes, which picks up new deadlines.
 */
@Composable
internal fun rememberChatOptionsTime(options: Map<String, ChatOptions>): Long {
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(options, lifecycle) {
        // While started, refresh the clock and wake again at the next pending deadline.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                val currentNow = System.currentTimeMillis()
                now = currentNow
                // Only future, finite deadlines count, because Long.MAX_VALUE marks a mute with no
                // end that would never be reached. With none left the block returns, and
                // repeatOnLifecycle runs it again, refreshing now once more, the next time the
                // lifecycle reaches STARTED.
                val nextUpdate = options.values
                    .map { option -> option.mutedUntil }
                    .filter { deadline -> deadline > currentNow && deadline != Long.MAX_VALUE }
                    .minOrNull() ?: return@repeatOnLifecycle
                // The extra millisecond makes the wake land just past the deadline, so the strict
                // > filter drops it on the next pass. For example, a deadline of 10_000 read at
                // 9_000 sleeps 1_001 ms and wakes at 10_001. coerceAtLeast(1) keeps the delay
                // positive if the deadline slipped by in the meantime.
                kotlinx.coroutines.delay(
                    (nextUpdate - System.currentTimeMillis() + 1).coerceAtLeast(1),
                )
            }
        }
    }
    return now
}

/**
 * One dialog serves several views: the main action list, the SMS mute editor, the retention
 * presets, and, by early return, the local timer dialog or the notification settings screen.
 */
@Composable
internal fun ChatActionsDialog(
    conversation: Conversation,
    options: ChatOptionsState,
    now: Long,
    onArchive: () -> Unit,
    onClose: () -> Unit,
) {
    val appContext = LocalContext.current.applicationContext
    val context = LocalContext.current
    // Looked up once per application context; mute saves later fetch it again with the same get
    // call.
    val repository = remember(appContext) { AndroidChatOptions.get(appContext) }
    val scope = rememberCoroutineScope()
    val current = options.entries[conversation.id] ?: ChatOptions()
    var muteEditorOpen by remember(conversation.id) { mutableStateOf(false) }
    var localTimerOpen by remember(conversation.id) { mutableStateOf(false) }
    // Checked before the remaining state is declared, so while the timer dialog is showing, none
    // of the state below is composed.
    if (localTimerOpen) {
        LocalMessageTimerDialog(conversation.id, onClose = { localTimerOpen = false })
        return
    }
    var retentionOpen by remember(conversation.id) { mutableStateOf(false) }
    var notificationSettingsOpen by remember(conversation.id) { mutableStateOf(false) }
    // The argument flips between 1 and 0 each time the notification settings view opens or closes,
    // so the readiness call gets a new input at those moments.
    val smsReadiness by rememberSmsAlertReadiness(if (notificationSettingsOpen) 1 else 0)
    // Keyed on the stored deadline and the editor flag. The pending choice and its deadline reset
    // to null and 0 whenever the editor opens or closes, and whenever a save changes mutedUntil.
    var muteChoice by remember(conversation.id, current.mutedUntil, muteEditorOpen) { mutableStateOf<ChatMuteChoice?>(null) }
    var customMuteUntil by remember(conversation.id, current.mutedUntil, muteEditorOpen) { mutableStateOf(0L) }
    // Ticks until the pending deadline so Apply is disabled once it has passed.
    val customMuteNow = rememberChatOptionsTime(
        mapOf("review" to ChatOptions(mutedUntil = customMuteUntil)),
    )
    // saving and failed are shared by all three save paths. saving blocks repeat taps and
    // dismissal, and failed shows the apply-failed text.
    var saving by remember(conversation.id) { mutableStateOf(false) }
    var failed by remember(conversation.id) { mutableStateOf(false) }
    if (notificationSettingsOpen) {
        SmsNotificationSettings(onClose = { notificationSettingsOpen = false })
        return
    }

    // Runs one write at a time, so a call made while saving is ignored. The action reports success
    // as a Boolean: true closes the dialog, and false leaves it open with failed set. The finally
    // block clears saving even if the action throws or the scope is cancelled.
    fun save(action: suspend () -> Boolean) {
        if (saving) return
        saving = true
        failed = false
        scope.launch {
            try {
                if (action()) onClose() else failed = true
            } finally {
                saving = false
            }
        }
    }

    // Outside taps and back presses do nothing while a write is in flight.
    AppAlertDialog(
        onDismissRequest = { if (!saving) onClose() },
        confirmButton = {
            if (muteEditorOpen) {
                TextButton(
                    onClick = {
                        val until = customMuteUntil
                        val previous = current.mutedUntil
                        if (!ChatMutePolicy.canApply(until, System.currentTimeMillis())) {
                            muteChoice = null
                            failed = true
                        } else {
                            // The deadline this dialog last read is passed along with the new one,
                            // and await() yields the Boolean that save expects.
                            save { AndroidChatOptions.get(appContext).setMutedUntil(conversation.id, until, previous).await() }
                        }
                    },
                    enabled = !saving && options.ready && muteChoice != null &&
                        ChatMutePolicy.canApply(customMuteUntil, customMuteNow),
                ) {
                    Text(stringResource(R.string.action_apply))
                }
            } else {
                TextButton(
                    onClick = { if (retentionOpen) retentionOpen = false else onClose() },
                    enabled = !saving,
                ) {
                    Text(stringResource(if (retentionOpen) R.string.action_back else R.string.action_done))
                }
            }
        },
        dismissButton = {
            if (muteEditorOpen) {
                TextButton(onClick = { muteEditorOpen = false }, enabled = !saving) {
                    Text(stringResource(R.string.action_back))
                }
            }
        },
        title = {
            Text(
                when {
                    muteEditorOpen -> stringResource(R.string.main_sms_alerts)
                    retentionOpen -> stringResource(R.string.main_private_timer_pref)
                    else -> conversation.displayName
                },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
        text = {
            Column(modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                if (muteEditorOpen) {
                    Text(
                        if (options.ready) muteSummary(context, current.mutedUntil, now)
                        else stringResource(R.string.main_mute_unavailable),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(stringResource(R.string.main_mute_still_arrive), color = Muted)
                    // UNMUTE is offered only while the chat is muted at now. Each chip computes
                    // its deadline from the moment it is tapped, not from when the editor opened.
                    ChatMuteChoice.entries
                        .filter { choice -> choice != ChatMuteChoice.UNMUTE || current.isMuted(now) }
                        .forEach { choice ->
                            FilterChip(
                                selected = muteChoice == choice,
                                onClick = {
                                    muteChoice = choice
                                    customMuteUntil = choice.deadline(System.currentTimeMillis())
                                    failed = false
                                },
                                label = { Text(choice.label) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !saving && options.ready,
                            )
                        }
                    if (muteChoice != null) {
                        // A zero deadline gets its own message instead of going through
                        // muteSummary, which would report 0 as not muted.
                        Text(
                            if (customMuteUntil == 0L) stringResource(R.string.main_mute_after_apply_on)
                            else stringResource(R.string.main_mute_after_apply, muteSummary(context, customMuteUntil, customMuteNow)),
                            color = Muted,
                        )
                        // Appears once customMuteNow passes the pending deadline, at the same time
                        // the Apply button turns off.
                        if (!ChatMutePolicy.canApply(customMuteUntil, customMuteNow)) {
                            Text(stringResource(R.string.main_mute_time_passed), color = Muted)
                        }
                    }
                    Text(stringResource(R.string.main_mute_no_replay), color = Muted, fontSize = AppType.labelMedium)
                    TextButton(onClick = { notificationSettingsOpen = true }, enabled = !saving) {
                        Text(stringResource(R.string.main_notification_settings))
                    }
                } else if (retentionOpen) {
                    Text(stringResource(R.string.main_retention_note), color = Muted)
                    // Each preset saves as soon as it is tapped, and the preset matching the
                    // stored code gets a check-mark prefix.
                    PrivateRetentionPreset.entries.forEach { preset ->
                        TextButton(onClick = {
                            save { applyPrivateRetention(repository, conversation, preset) }
                        }, modifier = Modifier.fillMaxWidth(), enabled = !saving && options.ready) {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                val selected = if (current.privateRetentionCode == preset.code) "✓  " else ""
                                Text("$selected${preset.title}")
                                Text(preset.explanation, color = Muted, fontSize = AppType.labelMedium)
                            }
                        }
                    }
                    Text(stringResource(R.string.main_retention_planned), color = Muted, fontSize = AppType.labelMedium)
                } else {
                    // Pin toggling also goes through save, so a successful toggle closes the
                    // dialog.
                    TextButton(onClick = {
                        save { setPinnedToggle(repository, conversation, current) }
                    }, modifier = Modifier.fillMaxWidth(), enabled = !saving && options.ready) {
                        Text(stringResource(if (current.pinned) R.string.main_unpin_conversation else R.string.main_pin_to_top))
                    }
                    // Conversations whose id starts with carrier: get the SMS mute, notification
                    // and local timer controls. All others get the private retention entry
                    // instead.
                    if (conversation.id.startsWith("carrier:")) {
                        Text(
                            stringResource(R.string.main_phone_sms_alerts, smsReadiness.title),
                            color = Muted,
                            fontSize = AppType.bodySmall,
                        )
                        Text(
                            if (options.ready) muteSummary(context, current.mutedUntil, now)
                            else stringResource(R.string.main_mute_unavailable),
                            color = Muted,
                            fontSize = AppType.bodySmall,
                        )
                        TextButton(onClick = { muteEditorOpen = true }, modifier = Modifier.fillMaxWidth(), enabled = !saving && options.ready) {
                            Text(stringResource(if (current.isMuted(now)) R.string.main_change_sms_mute else R.string.main_mute_sms_alerts))
                        }
                        Text(stringResource(R.string.main_alerts_also_need), color = Muted, fontSize = AppType.labelMedium)
                        TextButton(onClick = { notificationSettingsOpen = true }, enabled = !saving) {
                            Text(stringResource(R.string.main_notification_settings))
                        }
                        TextButton(onClick = { localTimerOpen = true }, modifier = Modifier.fillMaxWidth(), enabled = !saving && options.ready) {
                            Text(stringResource(R.string.main_disappearing_value, LocalMessageTimer.fromMillis(current.localRetentionMillis).label))
                        }
                    } else {
                        TextButton(onClick = { retentionOpen = true }, modifier = Modifier.fillMaxWidth(), enabled = !saving && options.ready) {
                            Text(stringResource(R.string.main_local_timer_value, PrivateRetentionPreset.fromCode(current.privateRetentionCode).title))
                        }
                    }
                    // The lock action and the archive button bypass save. They are disabled during
                    // a write but never set saving themselves.
                    LockChatAction(conversation.id, !saving, onClose)
                    TextButton(onClick = onArchive, modifier = Modifier.fillMaxWidth(), enabled = !saving) {
                        Text(stringResource(if (conversation.archived) R.string.main_restore_to_messages else R.string.main_archive_conversation))
                    }
                    Text(stringResource(R.string.main_archiving_keeps), color = Muted, fontSize = AppType.labelMedium)
                }
                // This footer appears under any view while options are loading or have failed, and
                // only the failed case offers a retry through the repository.
                if (!options.ready) {
                    Text(
                        stringResource(if (options.failed) R.string.main_chat_prefs_failed else R.string.main_opening_chat_prefs),
                        color = Muted,
                    )
                    if (options.failed) TextButton(onClick = { repository.retryLoad() }) { Text(stringResource(R.string.action_retry)) }
                }
                if (saving) Text(stringResource(R.string.main_saving), color = Muted)
                if (failed) Text(stringResource(R.string.main_apply_failed), color = Muted)
            }
        },
    )
}

/**
 * Order matters. A deadline at or before now, including 0, reads as not muted before the
 * Long.MAX_VALUE check, which marks an open-ended mute. Any other deadline is formatted as a short
 * date and time in the default locale and time zone.
 */
private fun muteSummary(context: Context, mutedUntil: Long, now: Long): String = when {
    mutedUntil <= now -> context.getString(R.string.main_mute_not_muted)
    mutedUntil == Long.MAX_VALUE -> context.getString(R.string.main_mute_until_on)
    else -> {
        val formatted = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(mutedUntil))
        context.getString(R.string.main_mute_until, formatted)
    }
}
