/*
 * Compose screens for quiet hours: an editor for the settings, the dialog that hosts it, the
 * header chip, a pause prompt and the card summarising what was held. Every view reads the same
 * state from AndroidQuietHours.state(context), collected as Compose state. Edits never change that
 * state in place: each control builds a copy of QuietHoursSettings and hands it to a callback, and
 * the dialog writes that copy back through AndroidQuietHours.setSettings, whose new value then
 * recomposes the views. The chip and the digest card check time-based conditions against a clock
 * that rememberNow refreshes every 30 seconds. Contact names come from SignalMessaging, and any
 * failure there yields an empty list.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.notifications.AndroidQuietHours
import com.renvotro.midnightmessenger.notifications.DoNotDisturb
import com.renvotro.midnightmessenger.notifications.QuietDigest
import com.renvotro.midnightmessenger.notifications.QuietHoursSchedule
import com.renvotro.midnightmessenger.notifications.QuietHoursSettings
import com.renvotro.midnightmessenger.signal.SignalMessaging
import kotlinx.coroutines.delay
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * Gives a clock value that triggers recomposition. A time-based check such as whether quiet hours
 * are active is therefore re-evaluated at most about 30 seconds after its boundary passes, not
 * only when the settings change.
 */
@Composable
private fun rememberNow(): Instant {
    // The Instant lives in remembered state, so each caller keeps its own clock across
    // recompositions, and writing to it recomposes whoever read .value.
    val now = remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, so the loop starts once per entry into composition. Compose cancels it when
    // the caller leaves, which ends the otherwise endless while loop.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            now.value = Instant.now()
        }
    }
    return now.value
}

private fun signalContacts(fallbackName: String): List<QuietPerson> =
    runCatching {
        SignalMessaging.contactList().map { c ->
            val name = c.displayName?.takeIf { it.isNotBlank() }
                ?: c.username?.let { "@$it" }
                ?: fallbackName
            QuietPerson(c.accountId, name)
        }
    }.getOrElse { emptyList() }

/**
 * Stateless editor. It draws only what settings holds, and every control reports a whole new
 * settings value through onChange. If the caller does not feed the result back in, the controls
 * appear not to respond.
 */
@Composable
fun QuietHoursSettingsContent(
    settings: QuietHoursSettings,
    people: List<QuietPerson>,
    onChange: (QuietHoursSettings) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        QuietSwitchRow(
            title = stringResource(R.string.you_quiet_hours_title),
            detail = stringResource(
                if (settings.enabled) R.string.state_on else R.string.state_off,
            ),
            checked = settings.enabled,
            helpKey = "quiet_hours",
            onChange = { onChange(settings.copy(enabled = it)) },
        )
        Text(
            stringResource(R.string.you_quiet_held_silently),
            style = MaterialTheme.typography.bodySmall,
        )

        // Each button passes its delta of -30 or +30 to QuietHoursSchedule.shift together with the
        // current start value. Whatever shift returns becomes the new start.
        QuietTimeRow(
            stringResource(R.string.you_quiet_starts),
            settings.startMinute,
        ) { onChange(settings.copy(startMinute = QuietHoursSchedule.shift(settings.startMinute, it))) }
        QuietTimeRow(
            stringResource(R.string.you_quiet_ends),
            settings.endMinute,
        ) { onChange(settings.copy(endMinute = QuietHoursSchedule.shift(settings.endMinute, it))) }

        // Day chips.
        Text(stringResource(R.string.you_quiet_days), fontWeight = FontWeight.SemiBold)
        val quietDaysPrefix = stringResource(R.string.you_quiet_day_quiet)
        val openDaysPrefix = stringResource(R.string.you_quiet_day_not_quiet)
        // One chip per day. A tap removes the day from the set if it is there and adds it
        // otherwise.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // DayOfWeek.entries runs Monday to Sunday, so the chips always appear in that order,
            // whatever the device locale.
            for (day in DayOfWeek.entries) {
                val selected = day in settings.days
                val dayName = day.getDisplayName(TextStyle.FULL, Locale.getDefault())
                FilterChip(
                    selected = selected,
                    onClick = {
                        onChange(
                            settings.copy(
                                days = if (selected) settings.days - day else settings.days + day,
                            )
                        )
                    },
                    label = { Text(day.getDisplayName(TextStyle.SHORT, Locale.getDefault())) },
                    modifier = Modifier.semantics {
                        // Screen readers hear the full day name and the quiet or not-quiet
                        // wording, while the chip itself shows only the short name.
                        contentDescription = dayName
                        stateDescription = if (selected) quietDaysPrefix else openDaysPrefix
                    },
                )
            }
        }
        // A start greater than the end means the window runs past midnight. For example, a start
        // of 1320 and an end of 420 shows the overnight note, while equal values do not.
        if (settings.startMinute > settings.endMinute) {
            Text(
                stringResource(R.string.you_quiet_overnight),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        HorizontalDivider()
        Text(stringResource(R.string.you_quiet_exceptions), fontWeight = FontWeight.SemiBold)

        QuietSwitchRow(
            title = stringResource(R.string.you_quiet_calls_title),
            detail = stringResource(R.string.you_quiet_calls_detail),
            checked = settings.letCallsThrough,
            onChange = { onChange(settings.copy(letCallsThrough = it)) },
        )
        QuietSwitchRow(
            title = stringResource(R.string.you_quiet_mentions_title),
            detail = stringResource(R.string.you_quiet_mentions_detail),
            checked = settings.letMentionsThrough,
            onChange = { onChange(settings.copy(letMentionsThrough = it)) },
        )
        QuietSwitchRow(
            title = stringResource(R.string.you_quiet_communities_title),
            detail = stringResource(R.string.you_quiet_communities_detail),
            checked = settings.communitiesOnly,
            onChange = { onChange(settings.copy(communitiesOnly = it)) },
        )

        Text(
            stringResource(R.string.you_quiet_people_title),
            fontWeight = FontWeight.SemiBold,
        )
        if (people.isEmpty()) {
            Text(
                stringResource(R.string.you_quiet_people_empty),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Only the first 40 people are listed. The allowed set can still hold ids of people beyond
        // those 40, and those ids stay in the set untouched.
        people.take(40).forEach { person ->
            val allowed = person.accountId in settings.allowedPeople
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Checkbox) {
                        // Removing an allowed person always works. Adding one is ignored without
                        // any message once the set already holds 64 ids.
                        if (allowed) {
                            onChange(settings.copy(allowedPeople = settings.allowedPeople - person.accountId))
                        } else if (settings.allowedPeople.size < 64) {
                            onChange(settings.copy(allowedPeople = settings.allowedPeople + person.accountId))
                        }
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null, so the Row's clickable handles the tap for the whole
                // row and gives it Checkbox semantics. The checkbox only mirrors allowed.
                Checkbox(checked = allowed, onCheckedChange = null)
                Spacer(Modifier.width(8.dp))
                Text(
                    person.name,
                    maxLines = 1,
                )
            }
        }

        HorizontalDivider()
        Text(
            stringResource(R.string.you_quiet_footer),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * One switch row whose whole surface toggles it. When helpKey is given, the row also gets
 * Modifier.settingHelpHold and a SettingHelpButton for that key.
 */
@Composable
private fun QuietSwitchRow(
    title: String,
    detail: String,
    checked: Boolean,
    helpKey: String? = null,
    onChange: (Boolean) -> Unit,
) {
    // settingHelpHold is applied before fillMaxWidth, heightIn and clickable. The 48 dp minimum
    // height keeps the row a usable touch target.
    Row(
        modifier = (if (helpKey != null) Modifier.settingHelpHold(helpKey) else Modifier)
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(role = Role.Switch) { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title)
            Text(
                detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (helpKey != null) SettingHelpButton(helpKey)
        // Like the checkbox in the people list, the switch has no handler of its own. The Row's
        // clickable sends !checked.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Shows a label, the formatted time and buttons that report -30 or +30 to onShift. The caller
 * decides how that delta changes the stored value.
 */
@Composable
private fun QuietTimeRow(
    label: String,
    minute: Int,
    onShift: (Int) -> Unit,
) {
    // The three descriptions are resolved here rather than inside the semantics blocks, because
    // stringResource is composable and those lambdas are not.
    val timeText = QuietHoursSchedule.label(minute)
    val earlierDesc = stringResource(R.string.you_quiet_time_earlier, label)
    val timeDesc = stringResource(R.string.you_quiet_time_at, label, timeText)
    val laterDesc = stringResource(R.string.you_quiet_time_later, label)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        OutlinedButton(
            onClick = { onShift(-30) },
            modifier = Modifier.semantics { contentDescription = earlierDesc },
        ) {
            // The visible "-30m" text is replaced for screen readers by earlierDesc, which names
            // the row. The same is done for "+30m" with laterDesc.
            Text("-30m")
        }
        Text(
            timeText,
            modifier = Modifier
                .padding(horizontal = 10.dp)
                .semantics { contentDescription = timeDesc },
            fontWeight = FontWeight.SemiBold,
        )
        OutlinedButton(
            onClick = { onShift(30) },
            modifier = Modifier.semantics { contentDescription = laterDesc },
        ) {
            Text("+30m")
        }
    }
}

/** The quiet-hours settings dialog: the settings content in a scrollable dialog. */
@Composable
fun QuietHoursSettingsDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    // The state can be null. Until it holds a value, the dialog opens with an empty body.
    val quiet by AndroidQuietHours.state(context)
        .collectAsState()
    val contactFallback = stringResource(R.string.you_quiet_contact)
    // remember has no keys, so contacts are fetched once per time the dialog is shown. A later
    // change to contactFallback does not refresh them.
    val people = remember { signalContacts(contactFallback) }
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.action_done)) } },
        title = { Text(stringResource(R.string.you_quiet_hours_title)) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                val settings = quiet?.settings
                if (settings != null) {
                    QuietHoursSettingsContent(
                        settings = settings,
                        people = people,
                        onChange = { AndroidQuietHours.setSettings(context, it) },
                    )
                }
            }
        },
    )
}

/** The one-line summary for the settings row: off, or the start and end times. */
@Composable
fun quietHoursSummary(settings: QuietHoursSettings): String {
    // When quiet hours are off, the summary reads off and ignores the start and end times.
    if (!settings.enabled) return stringResource(R.string.you_quiet_summary_off)
    return stringResource(
        R.string.you_quiet_summary_on,
        QuietHoursSchedule.label(settings.startMinute),
        QuietHoursSchedule.label(settings.endMinute),
    )
}

/** The quiet-hours chip; tapping it asks to pause quiet hours. */
@Composable
fun QuietHoursChipView(onRequestPause: () -> Unit) {
    // Read outside the semantics block for the same reason as the descriptions in QuietTimeRow.
    val description = stringResource(R.string.you_quiet_chip_description)
    AssistChip(
        onClick = onRequestPause,
        label = { Text(stringResource(R.string.you_quiet_chip_label)) },
        modifier = Modifier.semantics { contentDescription = description },
        leadingIcon = { Icon(Icons.Filled.Bedtime, contentDescription = null) },
    )
}

/**
 * The header chip: the Do Not Disturb chip while Do Not Disturb is active, otherwise
 * the quiet-hours chip while quiet hours are active. Tapping the quiet-hours chip
 * offers to pause quiet hours for an hour.
 */
@Composable
fun QuietHoursHeaderChip() {
    // All three outcomes depend on the same collected state and clock: nothing, the Do Not Disturb
    // chip, or the quiet-hours chip.
    val context = LocalContext.current
    val quiet = AndroidQuietHours.state(context)
        .collectAsState()
        .value
    val now = rememberNow()
    var dialog by remember { mutableStateOf(false) }
    var donotdisturb by remember { mutableStateOf(false) }
    // Without loaded settings nothing is drawn, not even the dialogs below.
    val s = quiet?.settings ?: return
    // The Do Not Disturb dialog is composed before the early returns, so it stays open even if Do
    // Not Disturb ends while it is showing.
    if (donotdisturb) {
        DoNotDisturbDialog(onClose = { donotdisturb = false })
    }
    // Do Not Disturb is checked before the schedule and needs no time zone, so an active Do Not
    // Disturb hides the quiet-hours chip even inside the quiet window.
    if (DoNotDisturb.isActive(s, now)) {
        DoNotDisturbChipView(onOpen = { donotdisturb = true })
        return // Do Not Disturb outranks quiet hours.
    }
    // The zone is read on every recomposition, so a change to the device time zone applies at the
    // next 30-second refresh.
    val zone = ZoneId.systemDefault()
    if (!QuietHoursSchedule.isActive(s, now, zone)) {
        dialog = false
        return
    }
    QuietHoursChipView(
        onRequestPause = { dialog = true },
    )
    // The pause dialog is composed only while quiet hours are active. If the window ends with the
    // dialog open, the dialog disappears and the flag is cleared.
    if (dialog) {
        QuietHoursPauseDialog(
            onPause = {
                AndroidQuietHours.pauseForAnHour(context)
                dialog = false
            },
            onDismiss = { dialog = false },
        )
    }
}

/**
 * Stateless prompt. Whether it closes is up to the caller's onPause and onDismiss; the header chip
 * clears its flag in both.
 */
@Composable
fun QuietHoursPauseDialog(onPause: () -> Unit, onDismiss: () -> Unit) {
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.you_quiet_pause_title)) },
        text = {
            Text(
                stringResource(R.string.you_quiet_pause_body),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        confirmButton = {
            TextButton(onClick = onPause) { Text(stringResource(R.string.you_quiet_pause_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

/**
 * The digest card: a summary of what was held during quiet hours, a show/hide list of
 * who it came from, and a dismiss button.
 */
@Composable
fun QuietDigestCardView(
    digest: QuietDigest,
    names: List<String>,
    onDismiss: () -> Unit,
) {
    // Plain remember, so the list collapses again whenever the card leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Bedtime,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(8.dp))
                // The summary text is also set as the content description, so screen readers read
                // the same words.
                Text(
                    digest.summary(),
                    modifier = Modifier
                        .weight(1f)
                        .semantics { contentDescription = digest.summary() },
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                IconButton(onClick = onDismiss, content = ComposableSingletonsQuietHoursUi.dismissSummaryIcon)
            }
            // With no names, the card shows the catch-up text. Otherwise it shows up to 8 bullets
            // and a count of the rest; for example, 11 names give 8 bullets and a count of 3.
            if (expanded) {
                if (names.isEmpty()) {
                    Text(
                        stringResource(R.string.you_quiet_catch_up),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                names.take(8).forEach { name ->
                    Text(
                        "\u2022 $name",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (names.size > 8) {
                    Text(
                        stringResource(R.string.you_quiet_and_more, names.size - 8),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The toggle is tied to chatIds, not names. Since QuietDigestCard builds names
                // from chatIds, the two have equal length there.
                if (digest.chatIds.isNotEmpty()) {
                    TextButton(onClick = { expanded = !expanded }) {
                        Text(
                            if (expanded) stringResource(R.string.you_quiet_hide_who) else stringResource(R.string.you_quiet_show_who),
                        )
                    }
                }
                // This button and the close icon both call the same onDismiss.
                TextButton(onClick = onDismiss, content = ComposableSingletonsQuietHoursUi.summaryDoneButtonContent)
            }
            Text(
                stringResource(R.string.you_quiet_counted_here),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
fun QuietDigestCard() {
    val context = LocalContext.current
    val quiet = AndroidQuietHours.state(context)
        .collectAsState()
        .value
    val now = rememberNow()
    // No loaded state means no card.
    val s = quiet ?: return
    val zone = ZoneId.systemDefault()
    // digestReady decides visibility from the current clock and zone, so the card can appear on a
    // 30-second refresh without any state change.
    if (!s.digestReady(now, zone)) return
    // Mark the digest notified on first show.
    LaunchedEffect(s.digest) {
        if (!s.digest.notified) {
            AndroidQuietHours.update(context) { it.copy(digest = it.digest.copy(notified = true)) }
        }
    }
    // Resolve the counted chats to names: carrier chats read as a text conversation,
    // contacts by their name, anything else via Signal's group lookup.
    val contactFallback = stringResource(R.string.you_quiet_contact)
    val textFallback = stringResource(R.string.you_quiet_text_conversation)
    val groupFallback = stringResource(R.string.you_quiet_a_chat)
    // Keyed on chatIds, so names are resolved again, with a fresh contact list, only when the set
    // of counted chats changes. Changes to notified do not trigger it.
    val names = remember(s.digest.chatIds) {
        val contacts = signalContacts(contactFallback)
            .associate { it.accountId to it.name }
        s.digest.chatIds.map { id ->
            when {
                id.startsWith("carrier:") -> textFallback
                // contacts is built from signalContacts, so a failed contact fetch sends every id
                // that does not start with "carrier:" to the group lookup.
                contacts[id] != null -> contacts.getValue(id)
                else -> runCatching {
                    SignalMessaging.group(id)?.name
                }.getOrNull() ?: groupFallback
            }
        }
    }
    // Dismissing calls AndroidQuietHours.clearDigest. Once the state reflects that, digestReady
    // decides whether the card still shows.
    QuietDigestCardView(
        digest = s.digest,
        names = names,
        onDismiss = { AndroidQuietHours.clearDigest(context) },
    )
}
