/*
 * Builds the Do Not Disturb UI: a summary string, a dialog of controls and a status chip. Both the
 * dialog and the row summary collect AndroidQuietHours.state and fall back to default
 * QuietHoursSettings until a value arrives. They pass those settings to dndSummary, which asks
 * DoNotDisturb.isActive and formats the end time. Buttons in the dialog call
 * AndroidQuietHours.turnOnDnd or turnOffDnd, and the changed settings come back through the same
 * collected state on the next recomposition.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.notifications.AndroidQuietHours
import com.renvotro.midnightmessenger.notifications.DoNotDisturb
import com.renvotro.midnightmessenger.notifications.QuietHoursSettings
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

// User controls for Do Not Disturb: one place to see that it's on, when it
// ends, and to change it.
//
// The summary line and the dialog re-read the saved settings through
// AndroidQuietHours.state, so a "turn off" here updates the summary as
// soon as the state changes.

internal fun dndSummary(context: Context, settings: QuietHoursSettings, now: Instant = Instant.now()): String {
    // An inactive state reads as plain "off" whatever dndUntil holds, so a past end time is never
    // shown.
    if (!DoNotDisturb.isActive(settings, now)) return context.getString(R.string.state_off)
    // Long.MAX_VALUE marks an open-ended period, which has no time to format.
    if (settings.dndUntil == Long.MAX_VALUE) return context.getString(R.string.dnd_on_until_off)
    val zone = ZoneId.systemDefault()
    val endsAt = Instant.ofEpochMilli(settings.dndUntil).atZone(zone)
    // The first configured locale is used, so the time format follows the app's current language
    // rather than the JVM default.
    val locale = context.resources.configuration.locales[0]
    // The end's date is compared with today's date in the device zone. If DND ends at 23:00 today,
    // only the time is shown. If it ends at 07:00 tomorrow, the date is shown too.
    val formatter = if (endsAt.toLocalDate() == LocalDate.now(zone)) {
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
    } else {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(locale)
    }
    return context.getString(R.string.dnd_on_until, formatter.format(endsAt))
}

// The "Do Not Disturb" dialog: current state, the three lengths, the
// favourites, and notes on what is muted.
@Composable
fun DoNotDisturbDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    val state by AndroidQuietHours.state(context).collectAsState()
    // Before the state has produced a value it is null. Default settings are used then, so the
    // dialog shows the off state instead of failing.
    val settings = state?.settings ?: QuietHoursSettings()
    // This is evaluated with the wall clock at composition time. It changes only when the dialog
    // recomposes, for example after the state emits.
    val active = DoNotDisturb.isActive(settings, Instant.now())

    AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.dnd_dialog_title)) },
        text = {
            // The body's height is capped, so it scrolls as one; at a large
            // text scale every choice stays reachable.
            Column(
                modifier = Modifier
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(stringResource(R.string.dnd_body))
                Text(
                    dndSummary(context, settings),
                    fontWeight = FontWeight.SemiBold,
                )

                // Each length is paired with its label resource. Tapping a button hands that
                // length to turnOnDnd, and the resulting end time reaches the summary above
                // through the collected state.
                listOf(
                    DoNotDisturb.Length.ONE_HOUR to R.string.dnd_one_hour,
                    DoNotDisturb.Length.UNTIL_MORNING to R.string.dnd_until_morning,
                    DoNotDisturb.Length.UNTIL_TURNED_OFF to R.string.dnd_until_off,
                ).forEach { (length, label) ->
                    OutlinedButton(
                        onClick = { AndroidQuietHours.turnOnDnd(context, length) },
                        // A comfortable tap target.
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) { Text(stringResource(label)) }
                }

                // Turning off is offered only while DND is in effect, the same test that makes the
                // summary read "off".
                if (active) {
                    FilledTonalButton(
                        onClick = { AndroidQuietHours.turnOffDnd(context) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) { Text(stringResource(R.string.dnd_turn_off)) }
                }

                HorizontalDivider()

                // An empty favourites set gets its own wording instead of a count of zero.
                val favouriteCount = settings.favouriteAccounts.size
                Text(
                    if (favouriteCount == 0) {
                        stringResource(R.string.dnd_favourites_none)
                    } else {
                        stringResource(R.string.dnd_favourites_count, favouriteCount)
                    },
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(R.string.dnd_favourites_how),
                    style = MaterialTheme.typography.bodySmall,
                )

                Text(
                    stringResource(R.string.dnd_held_note),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    stringResource(R.string.dnd_system_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onClose) { Text(stringResource(R.string.dialog_close)) }
        },
    )
}

// The status chip: one tap target that opens the Do Not Disturb controls.
@Composable
fun DoNotDisturbChipView(onOpen: () -> Unit) {
    // The description is read here, in composition, because stringResource is composable and
    // cannot be called inside the non-composable semantics block below.
    val chipDescription = stringResource(R.string.dnd_chip_description)
    AssistChip(
        onClick = onOpen,
        label = { Text(stringResource(R.string.dnd_chip_on)) },
        leadingIcon = {
            Icon(
                imageVector = MmIcons.DoNotDisturbMoon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        },
        modifier = Modifier.semantics(mergeDescendants = false) {
            // This description is set on the chip's modifier, so screen readers hear it as well as
            // the visible "on" label.
            contentDescription = chipDescription
        },
    )
}

// One-line summary of the current Do Not Disturb state.
@Composable
fun DoNotDisturbRowSummary(): String {
    // This uses the same state source and default fallback as the dialog, so the row and the
    // dialog show the same text for the same settings.
    val context = LocalContext.current
    val state by AndroidQuietHours.state(context).collectAsState()
    val settings = state?.settings ?: QuietHoursSettings()
    return dndSummary(context, settings)
}
