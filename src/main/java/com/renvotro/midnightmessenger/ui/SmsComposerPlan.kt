/*
 * Provides the Compose pieces for SMS sending in the composer: a remembered preflight check, a SIM
 * line picker and a confirmation dialog for multi-part texts. The check calls
 * AndroidSmsPlanning.prepare on the IO dispatcher after a 200 ms pause, and runs again whenever
 * its inputs change, the screen resumes or retry changes. Each result is stamped with the text and
 * requested SIM it was computed for. The picker and the dialog keep no state of their own and
 * report choices only through their callbacks.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renvotro.midnightmessenger.carrier.AndroidSmsPlanning
import com.renvotro.midnightmessenger.carrier.SimLine
import com.renvotro.midnightmessenger.carrier.SmsPreflightException
import com.renvotro.midnightmessenger.carrier.SmsSendPlan
import com.renvotro.midnightmessenger.carrier.SmsSendProblem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Returns null while disabled, while the text is blank and until the current check finishes.
 */
@Composable
internal fun rememberSmsComposerCheck(
    text: String,
    requestedSim: Int?,
    lines: List<SimLine>,
    enabled: Boolean,
    retry: Int,
): SmsComposerCheck? {
    val context = LocalContext.current
    // The background work gets the application context, so it does not hold the Activity.
    val appContext = context.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Bumped on each resume so the check runs again.
    var resume by remember { mutableStateOf(0) }
    // The observer is keyed on the lifecycle and removed on dispose, so a new lifecycle owner
    // never leaves a second observer bumping resume.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resume += 1
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Its keys match the effect's, so any input change resets the result to null at once; a result
    // for the previous text is never returned while the new check waits.
    var check by remember(text, requestedSim, lines, enabled, resume, retry) {
        mutableStateOf<SmsComposerCheck?>(null)
    }
    LaunchedEffect(text, requestedSim, lines, enabled, resume, retry) {
        // Disabled or blank input leaves check null and skips planning entirely.
        if (!enabled || text.isBlank()) return@LaunchedEffect
        // Acts as a debounce: a key change during this delay cancels the effect, so prepare runs
        // only after the inputs stay unchanged for 200 ms.
        delay(200)
        check = try {
            val plan = withContext(Dispatchers.IO) {
                AndroidSmsPlanning.prepare(appContext, text, requestedSim)
            }
            SmsComposerCheck(text, requestedSim, plan, null)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Preflight failures keep their own problem, and any other exception becomes
            // UNAVAILABLE.
            val problem = (error as? SmsPreflightException)?.problem
                ?: SmsSendProblem.UNAVAILABLE
            SmsComposerCheck(text, requestedSim, null, problem)
        }
    }
    return check
}

@Composable
internal fun SmsLinePicker(
    lines: List<SimLine>,
    selected: Int?,
    enabled: Boolean,
    onSelect: (Int?) -> Unit,
    allowDefault: Boolean = true,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Send with", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The default chip is selected when selected is null, and it is hidden when
            // allowDefault is false.
            if (allowDefault) FilterChip(
                selected = selected == null,
                onClick = { onSelect(null) },
                label = { Text("Default app SIM") },
                enabled = enabled,
            )
            lines.forEach { line ->
                FilterChip(
                    selected = selected == line.subscriptionId,
                    onClick = { onSelect(line.subscriptionId) },
                    label = { Text(line.label) },
                    enabled = enabled,
                )
            }
        }
        // Example: selected 3 with lines whose ids are 1 and 2 selects no chip, so this note
        // explains why.
        if (selected != null && lines.none { it.subscriptionId == selected }) {
            Text(
                if (allowDefault) "Selected SIM isn't listed. Choose a line or phone default."
                else "Selected SIM isn't listed. Choose an active line.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "The app never silently switches to another SIM.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun LongSmsReview(
    plan: SmsSendPlan,
    lineLabel: String,
    enabled: Boolean,
    onSend: () -> Unit,
    onClose: () -> Unit,
) {
    AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text("Send ${plan.partCount} SMS parts?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "This long text will be handed to your carrier as ${plan.partCount} SMS " +
                        "parts using $lineLabel.",
                )
                Text(
                    "Carrier charges may apply. All parts stay SMS; they are not end-to-end " +
                        "encrypted. You can shorten the text instead.",
                )
            }
        },
        confirmButton = { TextButton(onClick = onSend, enabled = enabled) { Text("Send") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}
