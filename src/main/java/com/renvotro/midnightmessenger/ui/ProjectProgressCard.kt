/*
 * Renders a progress card from the ProjectProgress totals: a checkpoint count, a progress bar and,
 * when expanded, fixed notes plus a list of workstreams whose milestones open one at a time. The
 * expanded flag and the chosen workstream id use rememberSaveable, so they survive recreation. The
 * two dialog flags use plain remember and reset to closed. The dialogs are composed after the
 * Surface, and each one closes only through the callback that clears its own flag.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.progress.ProjectProgress

@Composable
fun ProjectProgressCard() {
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Null means no workstream is open. Because only one id is held, at most one workstream lists
    // its milestones at a time.
    var selectedWorkstreamId by rememberSaveable { mutableStateOf<String?>(null) }
    var showRcsStatus by remember { mutableStateOf(false) }
    var showBuildTestCenter by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp),
        shape = midnightShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Installed 0.383.0", style = MaterialTheme.typography.titleSmall)
            TextButton(
                onClick = { showBuildTestCenter = true },
                contentPadding = PaddingValues(0.dp),
            ) { Text("Open seamless first-run wizard and diagnostics") }
            // The label reads expanded, so the same button shows Hide while open and Details while
            // closed.
            TextButton(
                onClick = { expanded = !expanded },
                contentPadding = PaddingValues(0.dp),
            ) { Text("Build progress · ${ProjectProgress.percent}% · ${if (expanded) "Hide" else "Details"}") }
            // The left-hand figure is a fixed literal; only the right-hand percent follows
            // ProjectProgress.
            Text("0.169.0: 34% → 0.383.0: ${ProjectProgress.percent}%", style = MaterialTheme.typography.bodySmall)
            Text("${ProjectProgress.completed}/${ProjectProgress.total} project checkpoints", style = MaterialTheme.typography.bodyMedium)
            // The fraction is computed from the counts rather than from percent, so the bar can
            // differ slightly from the rounded text. For example, 22 of 65 gives about 0.338, a
            // bar about one third full.
            LinearProgressIndicator(
                progress = { ProjectProgress.completed.toFloat() / ProjectProgress.total },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "Completed checkpoints, not time remaining or security certification.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            if (expanded) {
                Text(
                    "An already-open chat can save text offline into its encrypted outbox. Reconnect, review the saved text, then explicitly Send; nothing sends automatically. Exact account, person, room and encryption keys remain required. Direct person navigation is retained. Automatic offline sending, real gallery acceptance, background delivery, combined history and independent security review remain pending. All release gates remain;22/65 checkpoints are complete.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text("Project snapshot · 2026-10-02", style = MaterialTheme.typography.labelSmall)
                Text("Foundation code can be complete while the live service is still disconnected.", style = MaterialTheme.typography.bodySmall)
                Text("Private internet messaging is the priority. Deferred MMS/RCS work stays in this historical total; changing scope does not count as completing it.", style = MaterialTheme.typography.bodySmall)
                // The click handler covers the whole column, so tapping the milestone lines also
                // toggles the selection.
                ProjectProgress.workstreams.forEach { workstream ->
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .clickable {
                                // Tapping the open workstream collapses it; tapping another one opens that one
                                selectedWorkstreamId = if (selectedWorkstreamId == workstream.id) null else workstream.id
                            }
                            .padding(vertical = 8.dp),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(workstream.label, style = MaterialTheme.typography.titleSmall)
                        // Uses milestones.size as the denominator while completed and percent come
                        // from the workstream object; this text does no recomputation.
                        Text(
                            "${workstream.percent}% · ${workstream.completed}/${workstream.milestones.size} checkpoints · Tap for details",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // An open workstream stays highlighted across a collapse and re-expand,
                        // because selectedWorkstreamId is kept separately from expanded.
                        if (selectedWorkstreamId == workstream.id) {
                            workstream.milestones.forEach { milestone ->
                                Text(
                                    "${if (milestone.complete) "Complete" else "Pending"}: ${milestone.label}",
                                    modifier = Modifier.padding(top = 8.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
                TextButton(onClick = { showRcsStatus = true }) { Text("Open RCS status") }
                Text(
                    "Build checks and installation are recorded in the release notes. Your phone acceptance and release/security approval remain separate.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    // The trailing lambda is the dismiss callback. Clearing the flag removes the dialog from
    // composition on the next recomposition.
    if (showBuildTestCenter) BuildTestCenter { showBuildTestCenter = false }
    if (showRcsStatus) {
        RcsStatusDialog { showRcsStatus = false }
    }
}
