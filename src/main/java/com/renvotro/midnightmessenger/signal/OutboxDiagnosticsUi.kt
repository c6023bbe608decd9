/*
 * Renders a Compose diagnostics block for the outbox. A coroutine tied to the composable polls
 * SignalMessaging off the main thread and samples SignalCalls, and the latest results drive an
 * icon, a summary sentence and a collapsible set of monospace technical lines. waitingCount turns
 * the raw outbox line into the number that picks the icon and the sentence. A button runs
 * CallRouteTest and keeps its result next to the others, and a copy button joins whichever lines
 * are present for the clipboard.
 */
package com.renvotro.midnightmessenger.signal

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.signalpilot.CallRouteCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Outbox diagnostics: one line about what is waiting to send, plus the raw
// technical lines behind an expandable, copyable extra. Polled every five seconds.
@Composable
fun OutboxDiagnosticsLine() {
    // Each state value survives recomposition through remember but resets when the composable
    // leaves the composition. line stays null until the first poll returns, which keeps the whole
    // block hidden.
    var line by remember { mutableStateOf<String?>(null) }
    var callLine by remember { mutableStateOf<String?>(null) }
    var expanded by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    var routeLine by remember { mutableStateOf<String?>(null) }
    var routeTesting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on Unit, the loop starts once per entry into the composition and is cancelled when the
    // composable leaves, which is the only way the endless while ends.
    LaunchedEffect(Unit) {
        while (true) {
            // Any thrown error becomes null, so a failed poll hides the block until a later poll
            // succeeds instead of crashing the UI.
            line = withContext(Dispatchers.Default) {
                runCatching { SignalMessaging.outboxDiagnosticsLine() }.getOrNull()
            }
            // This value is only sampled on the same five-second tick, so a change between ticks
            // appears at the next poll.
            callLine = SignalCalls.diagnosticsLine
            delay(5_000)
        }
    }
    // Returning early emits nothing, so no icon, text or buttons show until a non-null line
    // arrives.
    val fullLine = line ?: return
    // Outbox: <n> ... — the count is the run of digits right after the prefix.
    val waiting = waitingCount(fullLine)
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null count from an unparseable line falls to the else branch, getting the send
            // icon with the warning tint, while the text below shows the unknown wording.
            val (icon, tint) = if (waiting == 0)
                Icons.Filled.CheckCircle to CherAmi.colors.success
            else Icons.AutoMirrored.Filled.Send to CherAmi.colors.warning
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(stringResource(R.string.you_adv_waiting_title), fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium)
                Text(
                    when {
                        // For example, "Outbox: 3 queued" gives 3 and the some-waiting string
                        // formatted with 3, while "Outbox: none" gives null and the unknown
                        // string.
                        waiting == null -> stringResource(R.string.you_adv_waiting_unknown)
                        waiting == 0 -> stringResource(R.string.you_adv_waiting_none)
                        else -> stringResource(R.string.you_adv_waiting_some, waiting)
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        TextButton(onClick = { expanded = !expanded }) {
            Text(stringResource(R.string.you_adv_technical) + if (expanded) " ▴" else " ▾")
        }
        if (expanded) {
            Text(fullLine, style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            callLine?.let {
                Text(it, style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            routeLine?.let {
                Text(it, style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // routeTesting disables the button while a test runs, so taps cannot start overlapping
            // runs. A thrown exception is recorded as a not-run result carrying the exception's
            // simple class name instead of propagating.
            TextButton(
                onClick = {
                    routeTesting = true
                    scope.launch {
                        routeLine = runCatching {
                            CallRouteTest.run(context)
                        }.getOrElse {
                            CallRouteCheck.notRun(it.javaClass.simpleName)
                        }
                        routeTesting = false
                    }
                },
                enabled = !routeTesting,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(if (routeTesting) R.string.you_adv_route_testing else R.string.you_adv_route_test)) }
            // The clipboard text puts the outbox line first, then the call and route lines each on
            // a new line only when present. copied is never reset here, so the label keeps its
            // copied wording until the composable leaves the composition.
            TextButton(onClick = {
                val cm = context.getSystemService(ClipboardManager::class.java)
                cm?.setPrimaryClip(ClipData.newPlainText("Outbox", fullLine
                    + (callLine?.let { "\n$it" } ?: "") + (routeLine?.let { "\n$it" } ?: "")))
                copied = true
            }) { Text(stringResource(if (copied) R.string.you_adv_copied else R.string.you_adv_copy)) }
        }
    }
}

// Parses the leading count out of a line like "Outbox: 2 ...", or null when the
// prefix or the count is missing.
fun waitingCount(line: String): Int? {
    // The prefix must match exactly, including the space. takeWhile keeps digits up to the first
    // non-digit, so "Outbox: 12 queued" yields 12, while "Outbox: x" leaves an empty string that
    // toIntOrNull turns into null. A digit run too large for Int also gives null.
    if (!line.startsWith("Outbox: ")) return null
    return line.removePrefix("Outbox: ").takeWhile { it.isDigit() }.toIntOrNull()
}
