/*
 * Shows a build-check dialog with startup timing samples, SMS reliability counters and a
 * self-reported phone checklist, and turns them into a plain-text report that a button copies to
 * the clipboard. Timings come from LocalStartupTimings and fall back to a default StartupSnapshot
 * when none is provided. SMS counters come from the flow returned by AndroidSmsReliability.state
 * and are summarized by SmsReliabilityPolicy. Checklist outcomes are read once from the
 * "phone_build_checks" preferences, and setOutcome keeps that in-memory map and the stored values
 * in step. The report string is rebuilt on every recomposition, so it always matches what the
 * dialog currently shows.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvotro.midnightmessenger.carrier.AndroidSmsReliability
import com.renvotro.midnightmessenger.carrier.SmsReliabilityPolicy
import com.renvotro.midnightmessenger.progress.ProjectProgress
import com.renvotro.midnightmessenger.testing.CheckOutcome
import com.renvotro.midnightmessenger.testing.PhoneCheck
import com.renvotro.midnightmessenger.testing.PhoneCheckPolicy
import com.renvotro.midnightmessenger.testing.StartupSnapshot
import com.renvotro.midnightmessenger.testing.StartupTimings
import java.text.DateFormat
import java.util.Date

/**
 * Defaults to null, so a screen that provides no StartupTimings still renders, with every timing
 * shown as not recorded.
 */
val LocalStartupTimings: ProvidableCompositionLocal<StartupTimings?> = staticCompositionLocalOf { null }

/** Small verification surface. It never includes secrets or message content. */
@Composable
fun BuildTestCenter(onClose: () -> Unit) {
    val context = LocalContext.current
    // Keyless remember fetches the preferences only once for this composition, and uses the
    // application context so the handle does not hold the activity.
    val preferences = remember { context.applicationContext.getSharedPreferences("phone_build_checks", Context.MODE_PRIVATE) }
    val timings = LocalStartupTimings.current
    // If no timings are provided, a fresh StartupSnapshot supplies the values, so the report and
    // diagnostics can always read the snapshot's fields.
    val snapshot = timings?.state?.collectAsStateWithLifecycle()?.value ?: StartupSnapshot()
    // Keyed on context, so the same state flow is reused across recompositions and is only
    // requested again if the context changes.
    val smsReliabilityState by remember(context) {
        AndroidSmsReliability.state(context.applicationContext)
    }.collectAsStateWithLifecycle()
    val smsReliability = SmsReliabilityPolicy.summary(smsReliabilityState)
    // Each PhoneCheck entry gets a value here, and a missing preference passes null to
    // PhoneCheckPolicy.outcome. The map is read only on first composition; later changes go
    // through setOutcome.
    var outcomes by remember {
        mutableStateOf(
            PhoneCheck.entries.associateWith { PhoneCheckPolicy.outcome(preferences.getString(PhoneCheckPolicy.key(426, it), null)) },
        )
    }
    var showDiagnostics by remember { mutableStateOf(false) }
    var showAllChecks by remember { mutableStateOf(false) }
    var reportCopied by remember { mutableStateOf(false) }
    var confirmClearSmsReliability by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current

    // Builds a new map with plus instead of changing the old one, so the state write triggers
    // recomposition. The preference write uses apply, which saves in the background.
    fun setOutcome(check: PhoneCheck, outcome: CheckOutcome) {
        outcomes = outcomes + (check to outcome)
        preferences.edit().putString(PhoneCheckPolicy.key(426, check), outcome.name).apply()
        // Any change to the checklist makes a previously copied report out of date, so the button
        // label goes back to "Copy test report".
        reportCopied = false
    }

    // Recomputed on every recomposition from the current snapshot, SMS summary and outcomes, so
    // whatever is copied matches the visible values.
    val report = buildString {
        appendLine("CarrierMSG 0.383.0 (426)")
        appendLine("Build type: release")
        appendLine("Activity-to-frame sample: ${snapshot.firstFrameMillis.duration()}")
        appendLine("Saved inbox ready sample: ${snapshot.inboxReadyMillis.duration()}")
        appendLine("Carrier refresh: ${snapshot.refreshPhase.name}; ${snapshot.refreshMillis.duration()}")
        appendLine("Local inbox error: ${snapshot.inboxFailed}")
        appendLine("SMS health since: ${smsReliabilityState.sinceMillis.safeTime()}")
        appendLine("SMS incoming saved: ${smsReliability.incoming}")
        appendLine("SMS handoffs: ${smsReliability.handedOff}; send failures: ${smsReliability.sendFailures}")
        appendLine("SMS delivery confirmed: ${smsReliability.delivered}; unconfirmed: ${smsReliability.deliveryUnconfirmed}")
        appendLine("SMS generic alerts posted: ${smsReliability.alerts}")
        // latestRoleReady has three states: true gives "ready", false gives "missing", and null
        // gives "not checked".
        appendLine(
            "Default SMS role at last check: ${
                smsReliability.latestRoleReady?.let { if (it) "ready" else "missing" } ?: "not checked"
            }",
        )
        // The percentage covers every outcome in the map, including checks hidden by the short
        // checklist.
        appendLine("Self-reported phone checklist: ${PhoneCheckPolicy.percent(outcomes.values)}%")
        // getValue cannot miss here, because outcomes starts with a key for every PhoneCheck entry
        // and setOutcome only replaces values.
        PhoneCheck.entries.forEach { check -> appendLine("${check.label}: ${outcomes.getValue(check).name}") }
        appendLine("Project checkpoints: ${ProjectProgress.completed}/${ProjectProgress.total} (${ProjectProgress.percent}%)")
        append("No message text, names, phone numbers, coordinates, wallet values or recovery data included.")
    }
    AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text("Build tests") },
        confirmButton = { TextButton(onClose) { Text("Done") } },
        text = {
            Column(
                Modifier
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Installed 0.383.0", style = MaterialTheme.typography.titleMedium)
                Text("Release build")
                LiveTestingGuide()
                TextButton(onClick = { showDiagnostics = !showDiagnostics }) {
                    Text(if (showDiagnostics) "Hide diagnostics" else "Timings & SMS diagnostics")
                }
                if (showDiagnostics) {
                    Text(
                        "App frame: ${snapshot.firstFrameMillis.duration()}\n" +
                            "Saved inbox: ${snapshot.inboxReadyMillis.duration()}\n" +
                            "Text refresh: ${snapshot.refreshMillis.duration()}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Turns the enum name into readable text: it is lowercased and each underscore
                    // becomes a space.
                    Text(
                        "Text refresh: ${snapshot.refreshPhase.name.lowercase().replace('_', ' ')}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (snapshot.inboxFailed) {
                        Text(
                            "Your saved inbox couldn’t open. Use SMS menu → Refresh texts to retry.",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    Text(
                        "These are local samples after the activity starts. Inbox time includes any wait to unlock the app. " +
                            "Computer build/install time is excluded; this is not a production speed benchmark.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    HorizontalDivider()
                    Text("SMS Health", style = MaterialTheme.typography.titleMedium)
                    // updatedAtMillis is nullable, and null shows "No events yet". sinceMillis is
                    // always formatted.
                    Text(
                        "Since ${smsReliabilityState.sinceMillis.safeTime()} · Updated " +
                            (smsReliabilityState.updatedAtMillis?.safeTime() ?: "No events yet"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    SmsHealthRow("Incoming saved", smsReliability.incoming.toString())
                    SmsHealthRow("Send handoffs", smsReliability.handedOff.toString())
                    // Highlighted only when at least one send failed. Zero keeps the normal
                    // primary color.
                    SmsHealthRow(
                        "Send failures",
                        smsReliability.sendFailures.toString(),
                        attention = smsReliability.sendFailures > 0,
                    )
                    SmsHealthRow("Delivery confirmed", smsReliability.delivered.toString())
                    SmsHealthRow(
                        "Delivery unconfirmed",
                        smsReliability.deliveryUnconfirmed.toString(),
                        attention = smsReliability.deliveryUnconfirmed > 0,
                    )
                    SmsHealthRow("Generic alerts posted", smsReliability.alerts.toString())
                    // Only an explicit false is highlighted. A null ("Not checked") is shown in
                    // the normal color.
                    SmsHealthRow(
                        "Default SMS role",
                        smsReliability.latestRoleReady?.let { if (it) "Ready" else "Missing" }
                            ?: "Not checked",
                        attention = smsReliability.latestRoleReady == false,
                    )
                    Text(
                        "Encrypted on this phone. It stores event counts and times only—no names, numbers, message text, message IDs or carrier result codes.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Clearing takes two steps: the first button only reveals this confirmation,
                    // and both Cancel and Clear counters hide it again.
                    if (confirmClearSmsReliability) {
                        Text(
                            "Clear these local counters? Your messages and phone checklist stay unchanged.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            TextButton(onClick = { confirmClearSmsReliability = false }) {
                                Text("Cancel")
                            }
                            // After the counters are reset, the confirmation closes. The rows show
                            // new values only once the collected state flow emits them.
                            TextButton(
                                onClick = {
                                    AndroidSmsReliability.reset(context)
                                    confirmClearSmsReliability = false
                                },
                            ) { Text("Clear counters") }
                        }
                    } else {
                        TextButton(onClick = { confirmClearSmsReliability = true }) { Text("Clear SMS health") }
                    }
                    HorizontalDivider()
                }
                Text("Phone checklist · ${PhoneCheckPolicy.percent(outcomes.values)}%", style = MaterialTheme.typography.titleMedium)
                // Maps the 0–100 percentage to the indicator's 0–1 range. For example, 50 gives
                // 0.5f.
                LinearProgressIndicator(
                    progress = { PhoneCheckPolicy.percent(outcomes.values).toFloat() / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("Mark only what you tested on this version. The percentage covers the full checklist; hidden checks keep their results. This does not change project completion.", style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { showAllChecks = !showAllChecks }) {
                    Text(if (showAllChecks) "Show short checklist" else "Show all checks")
                }
                (
                    if (showAllChecks) {
                        PhoneCheck.entries
                    } else {
                        // The short view shows six chosen checks. The others stay in outcomes, so
                        // they still count toward the percentage and still appear in the copied
                        // report.
                        listOf(
                            PhoneCheck.SMS,
                            PhoneCheck.NOTIFICATION,
                            PhoneCheck.MMS_SEND,
                            PhoneCheck.PHONE_UI,
                            PhoneCheck.WALLET_DISPLAY,
                            PhoneCheck.COMMUNITY_PROFILE,
                        )
                    }
                    ).forEach { check ->
                    Text(check.label, style = MaterialTheme.typography.bodyMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Clicking Pass on a check that already passed resets it to UNCHECKED.
                        // Otherwise it sets PASSED, which replaces an earlier ISSUE, so Pass and
                        // Problem are never selected together.
                        FilterChip(
                            selected = outcomes[check] == CheckOutcome.PASSED,
                            onClick = { setOutcome(check, if (outcomes[check] == CheckOutcome.PASSED) CheckOutcome.UNCHECKED else CheckOutcome.PASSED) },
                            label = { Text("Pass") },
                        )
                        // Works like the Pass chip: a second click on Problem returns the check to
                        // UNCHECKED.
                        FilterChip(
                            selected = outcomes[check] == CheckOutcome.ISSUE,
                            onClick = { setOutcome(check, if (outcomes[check] == CheckOutcome.ISSUE) CheckOutcome.UNCHECKED else CheckOutcome.ISSUE) },
                            label = { Text("Problem") },
                        )
                    }
                }
                Text(
                    "Copy report includes only the version, timings and checklist results shown here. Copying puts it on your clipboard; you choose whether to share it.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Copies the report built during this composition and switches the label to
                // "Report copied" until the next checklist change.
                OutlinedButton(
                    onClick = { clipboard.setText(AnnotatedString(report)); reportCopied = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (reportCopied) "Report copied" else "Copy test report") }
            }
        },
    )
}

/**
 * Formats an optional millisecond sample. For example, 250 gives "250 ms", and null gives "Not
 * recorded yet".
 */
private fun Long?.duration(): String = this?.let { "$it ms" } ?: "Not recorded yet"

/**
 * Treats the value as epoch milliseconds and formats it as a short date and time in the device's
 * default locale.
 */
private fun Long.safeTime(): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(this))

/**
 * One label/value line in the SMS health section. The label takes the remaining width through
 * weight(1f), so the value stays at the right edge. attention switches the value's color from
 * primary to error.
 */
@Composable
private fun SmsHealthRow(label: String, value: String, attention: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(
            value,
            color = if (attention) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
