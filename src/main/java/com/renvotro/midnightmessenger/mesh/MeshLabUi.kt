/*
 * Renders a diagnostic screen for the offline mesh from two observed streams: the lab snapshot
 * (neighbours, messages, events) and the mesh status (radios, counters, note). MeshLabScreen
 * subscribes to both and hands plain values to MeshLabContent, which formats them into a single
 * scrolling list. The list has a header, a status card, and three titled sections. Messages are
 * flattened into one monospaced line each by messageLine, and the status note is reworded by
 * meshNote before it is shown.
 */
package com.renvotro.midnightmessenger.mesh

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshWire
import com.renvotro.midnightmessenger.ui.AppType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The mesh lab screen: a detailed view of the mesh session, with neighbours,
 * messages (hops, hand-offs, delivery times) and the event log.
 */
@Composable
fun MeshLabScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Takes over the system back gesture so it calls the same onBack as the toolbar arrow.
    BackHandler(onBack = onBack)

    // Each flow is collected as Compose state, so any new snapshot or status recomposes the whole
    // screen.
    val state by MeshLab.state.collectAsState()
    val status by OfflineMesh.status.collectAsState()
    MeshLabContent(state, status, onBack, MeshLab::clear, modifier)
}

/**
 * Reads nothing global, so it draws whatever snapshot and status it is given, and resetting is
 * whatever onClear does.
 */
@Composable
fun MeshLabContent(
    lab: MeshLab.Snapshot,
    status: MeshStatus,
    onBack: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MaterialTheme.colorScheme
    // One formatter is shared by the status line, the message lines and the event rows. The fixed
    // locale keeps the digits and separators stable.
    val time = SimpleDateFormat("HH:mm:ss", Locale.US)

    // Radio names are joined, so a list of "a" and "b" reads "a + b". An empty list falls back to
    // the no-radio text.
    val radios = status.radios.joinToString(" + ").ifEmpty { stringResource(R.string.mesh_lab_no_radio) }
    val note = meshNote(status.note)
    // A running session always shows its start time and radios and ignores the note. The note
    // appears only when stopped and only if meshNote leaves something non-empty.
    val line = if (lab.running) stringResource(R.string.mesh_lab_running, time.format(Date(lab.startedAt)), radios)
    else if (note.isNotEmpty()) stringResource(R.string.mesh_lab_not_running_note, note)
    else stringResource(R.string.mesh_not_running)
    val counts = stringResource(
        R.string.mesh_lab_counts,
        status.nearby, status.waiting, status.handedOwn, status.carrying, status.carried, status.received
    )
    val none = stringResource(R.string.mesh_none)
    val noneYet = stringResource(R.string.mesh_none_yet)
    val back = stringResource(R.string.action_back)
    // Captured once per composition, so the "ago" ages advance only when something triggers a
    // recomposition.
    val now = System.currentTimeMillis()
    // Lines are keyed by alias and looked up by alias in the neighbour items. Integer division
    // truncates the age, so 2999 ms since contact shows as 2.
    val neighbourLines = lab.neighbours.associate { peer ->
        val ago = ((now - peer.since) / 1000L).toInt()
        peer.alias to stringResource(R.string.mesh_lab_neighbour_line, peer.alias, peer.radio, ago, peer.sent, peer.received)
    }

    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Header row: the title takes weight 1f and so pushes the reset button to the far end.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = back
                    )
                }
                Text(
                    stringResource(R.string.mesh_lab_title),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() }
                )
                // In MeshLabScreen this is MeshLab::clear, which resets the lab data shown here.
                TextButton(onClick = onClear) { Text(stringResource(R.string.mesh_lab_reset)) }
            }
            Text(
                stringResource(R.string.mesh_lab_intro),
                fontSize = AppType.labelMedium, color = colors.onSurfaceVariant
            )
        }

        // Status line.
        item {
            // The status line and the six counters sit in a translucent card.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = colors.surfaceVariant.copy(alpha = 0.5f)
            ) {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    Text(
                        line,
                        fontSize = AppType.bodySmall, fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        counts,
                        fontSize = AppType.labelMedium
                    )
                }
            }
        }

        item { MeshSectionHeader(stringResource(R.string.mesh_lab_section_neighbours)) }
        // items() over an empty list emits nothing, so an explicit placeholder row is added.
        if (lab.neighbours.isEmpty()) {
            item {
                Text(
                    none,
                    fontSize = AppType.labelMedium, color = colors.onSurfaceVariant
                )
            }
        }
        // The "n" and "m" prefixes keep neighbour keys and message keys distinct within the same
        // lazy list.
        items(lab.neighbours, key = { "n${it.alias}" }) { n ->
            Text(
                neighbourLines[n.alias] ?: "",
                fontSize = AppType.labelMedium, fontFamily = FontFamily.Monospace
            )
        }

        item { MeshSectionHeader(stringResource(R.string.mesh_lab_section_messages)) }
        if (lab.messages.isEmpty()) {
            item {
                Text(
                    noneYet,
                    fontSize = AppType.labelMedium, color = colors.onSurfaceVariant
                )
            }
        }
        items(lab.messages, key = { "m${it.shortId}" }) { m ->
            Text(
                messageLine(m, time),
                fontSize = AppType.labelMedium, fontFamily = FontFamily.Monospace
            )
        }

        item { MeshSectionHeader(stringResource(R.string.mesh_lab_section_events)) }
        // Events are addressed by position with no stable key.
        items(lab.events.size) { i ->
            val e = lab.events[i]
            Row {
                Text(
                    time.format(Date(e.at)),
                    fontSize = AppType.labelMedium, color = colors.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(Modifier.width(8.dp))
                // A non-null link is prefixed with a trailing space, and a null link adds nothing.
                Text(
                    "${e.link?.let { "$it " } ?: ""}${e.text}",
                    fontSize = AppType.labelMedium, fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}

/** One message as a single monospaced line. */
fun messageLine(m: MeshLab.Message, clock: SimpleDateFormat): String {
    // The labels are padded to seven characters so later fields line up in the monospaced column.
    val role = when (m.role) {
        MeshLab.Role.MINE -> "mine   "
        MeshLab.Role.CARRIED -> "carried"
        MeshLab.Role.FOR_ME -> "for me "
    }
    return buildString {
        append("#").append(m.shortId).append(' ').append(role)
        append(" · ").append(clock.format(Date(m.firstAt)))
        // A zero hop count adds no hop segment at all.
        if (m.hops > 0) {
            // A max of 64 hops: the hop count is shown as a bucket.
            if (m.maxHops == 64) {
                append(" · hops ").append(MeshWire.hopBucket(m.hops))
            } else {
                append(" · hop ").append(m.hops).append(if (m.maxHops > 0) "/${m.maxHops}" else "")
            }
        }
        // The hand-off count appears only when at least one hand-off happened.
        if (m.handedTo > 0) append(" · handed ×").append(m.handedTo)
        m.handedAt?.let {
            // Shown only for own messages, in whole seconds truncated: 4500 ms after firstAt gives
            // "+4 s".
            if (m.role == MeshLab.Role.MINE) append(" · first taken +").append((it - m.firstAt) / 1000).append(" s")
        }
        m.receiptAt?.let {
            // Dividing by 1000.0 keeps a fraction. For example, a receipt 12340 ms after firstAt
            // prints "DELIVERED +12.3 s", with a dot decimal because of Locale.US.
            val dt = (it - m.firstAt) / 1000.0
            append(" · DELIVERED +").append("%.1f".format(Locale.US, dt)).append(" s")
        }
        m.ageMs?.let {
            // The age is formatted the same way, so 2500 ms reads "arrived 2.5 s after sending".
            val s = it / 1000.0
            append(" · arrived ").append("%.1f".format(Locale.US, s)).append(" s after sending")
        }
    }
}

/** A section title in the Lab list (neighbours, messages, events), read out as a heading. */
@Composable
fun MeshSectionHeader(title: String) {
    // The top padding separates each section from the rows above it. The heading semantics let
    // screen readers jump between sections.
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 10.dp).semantics { heading() },
    )
}

/**
 * The status note as it reads after "Not running:": a labelled note ("Standing by: the internet
 * is working…") keeps only what follows its label, and the first letter is lowered to continue
 * the sentence. An empty note stays empty.
 */
fun meshNote(note: String): String =
    note.substringAfter(": ").replaceFirstChar { it.lowercase() }
