/*
 * Compose UI for chat polls: a dialog that builds a new poll, a view that draws an existing poll
 * inside a message, and helpers that turn durations and countdowns into text. The composer keeps
 * all of its input in local Compose state and checks it with PollRef.isValid. It passes the
 * trimmed question and options to the suspend onSend callback and closes only when that callback
 * returns null. PollView reads counts, fractions and votes from a PollRef and works out which
 * options belong to the current identity. It sends votes and close requests through pollVoteSubmit
 * and pollCloseSubmit, handing them setter lambdas for its error and busy state. A local clock
 * state is refreshed by a timed loop, so the poll's closed state and countdown text are worked out
 * again as time passes.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.PollRef
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Compose-a-poll dialog: question, options (min 2, max 10), multi-select, auto-close duration. */
@Composable
fun PollComposerDialog(
    onSend: suspend (question: String, options: List<String>, multi: Boolean, closeDurationMs: Long?) -> String?,
    onClose: () -> Unit,
) {
    // Scope for the send coroutine started from the confirm button; it belongs to this dialog's
    // composition.
    val scope = rememberCoroutineScope()
    var question by remember { mutableStateOf("") }
    // Starts with two blank fields because a poll needs at least two answers. It is a state list,
    // so adding, editing or removing an option recomposes the rows.
    val options = remember { mutableStateListOf("", "") }
    var multi by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var closeDurationMs by remember { mutableStateOf<Long?>(null) }
    // Worked out again on every composition. Blank options are dropped after trimming, so only
    // non-empty answers are sent, e.g. ["Yes ", "", "No"] becomes ["Yes", "No"].
    val trimmedOptions = options.map { it.trim() }.filter { it.isNotEmpty() }
    // Compares the trimmed texts, so "Tea" and " Tea" count as duplicates. This only drives the
    // warning text; whether sending is allowed is decided by PollRef.isValid alone.
    val hasDuplicate = trimmedOptions.distinct().size != trimmedOptions.size
    val valid = PollRef.isValid(question.trim(), trimmedOptions)
    // Dismissal is ignored while sending, so the dialog stays open until onSend returns and its
    // result can be shown.
    AppAlertDialog(
        onDismissRequest = { if (!sending) onClose() },
        title = { Text(stringResource(R.string.compose_poll_title)) },
        text = {
            Column(
                Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // take(200) cuts typed or pasted text at 200 characters instead of rejecting it.
                OutlinedTextField(
                    value = question,
                    onValueChange = { question = it.take(200) },
                    label = { Text(stringResource(R.string.compose_poll_question)) },
                    maxLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
                options.forEachIndexed { i, opt ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = opt,
                            onValueChange = { options[i] = it.replace('\n', ' ').take(80) },
                            label = { Text(stringResource(R.string.compose_poll_answer, i + 1)) },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        // Remove buttons appear only above two rows, so the list never has fewer
                        // than two fields.
                        if (options.size > 2) {
                            // removeAt shifts the later options up, and their labels and remove
                            // descriptions renumber on the next composition.
                            IconButton(
                                onClick = { options.removeAt(i) },
                                enabled = !sending,
                            ) { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.compose_poll_remove_answer, i + 1)) }
                        }
                    }
                }
                // The add button is hidden at ten rows, which caps the number of options at ten.
                if (options.size < 10) {
                    TextButton(onClick = { options.add("") }, enabled = !sending) { Text(stringResource(R.string.compose_poll_add_answer)) }
                }
                // The whole row is clickable with the Switch role, so tapping the label toggles
                // multi as well; the Switch also sets the value directly.
                Row(
                    Modifier.fillMaxWidth().clickable(role = Role.Switch) { multi = !multi },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.compose_poll_multi),
                        Modifier.weight(1f),
                    )
                    Switch(checked = multi, onCheckedChange = { multi = it })
                }
                // A null duration means the poll never closes on its own; other values come from
                // PollRef.DURATION_CHOICES.
                PollCloseChoice(
                    selected = closeDurationMs,
                    enabled = !sending,
                    onSelect = { closeDurationMs = it },
                )
                if (hasDuplicate) {
                    Text(
                        stringResource(R.string.compose_poll_duplicate),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = AppType.bodySmall,
                    )
                }
                Text(
                    stringResource(R.string.compose_poll_privacy),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium,
                )
                // Shows the message returned by the last failed onSend call.
                error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = AppType.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    sending = true
                    scope.launch {
                        // Clears the previous error first, then stores what onSend returns. Null
                        // means success and closes the dialog; a string stays on screen and the
                        // button is enabled again so the user can retry.
                        error = null
                        error = onSend(question.trim(), trimmedOptions, multi, closeDurationMs)
                        sending = false
                        // sending is reset before onClose, so a failed send leaves the form
                        // editable with its input kept.
                        if (error == null) onClose()
                    }
                },
                enabled = valid && !sending,
            ) {
                Text(
                    stringResource(
                        if (sending) R.string.compose_sending else R.string.compose_poll_send,
                    ),
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !sending) {
                // The cancel text is a format string filled with the poll tray name.
                Text(
                    stringResource(
                        R.string.cd_cancel,
                        stringResource(R.string.compose_poll_tray),
                    ),
                )
            }
        },
    )
}

/**
 * Draws one poll inside a chat bubble. me defaults to the current account id and nameOf to
 * pollVoterName, and both are passed on to the voters dialog.
 */
@Composable
fun PollView(
    entry: ChatEntry,
    poll: PollRef,
    me: String? = SignalMessaging.myId(),
    nameOf: (String) -> String? = ::pollVoterName,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reduceMotion = rememberReducedMotion()
    // Indices that the current identity has voted for. The list is empty when me is null or there
    // is no entry, so no option is marked as mine.
    val myAnswers = me?.let { poll.votes[it].orEmpty() }.orEmpty()
    val counts = poll.counts()
    // Fractions set the width of each option's fill bar, and counts set the number shown on its
    // right.
    val fractions = poll.fractions()
    val voters = poll.voterCount()
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var showVoters by remember { mutableStateOf(false) }
    // Holds the first tap of the two-tap confirm for closing the poll.
    val closePendingState = remember { mutableStateOf(false) }
    var closePending by closePendingState
    // Clock ticks at most once a minute so the closed state and countdown update on time.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    val colorScheme = MaterialTheme.colorScheme
    // Text color follows the bubble: outgoing messages use the primary container's content color.
    val content = if (entry.outgoing) colorScheme.onPrimaryContainer else colorScheme.onSurfaceVariant

    // The effect runs only when a close time is set. It is keyed on closesAt and closed, so it
    // restarts if either changes.
    poll.closesAt?.let { closesAt ->
        LaunchedEffect(closesAt, poll.closed) {
            while (!poll.closed && now < closesAt) {
                // Waits at most a minute and at least a second. With 150 s left it waits 60 s,
                // with 30 s left it waits 30 s, and with 200 ms left it waits 1 s. The loop ends
                // once now reaches closesAt or the poll is closed.
                val wait = minOf(60_000L, (closesAt - now).coerceAtLeast(1_000L))
                delay(wait)
                now = System.currentTimeMillis()
            }
        }
    }

    // Worked out from the ticking now value, so the poll shows as closed when its close time
    // passes, even with no new data.
    val closed = poll.isClosedAt(now)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("\uD83D\uDCCA", Modifier.padding(end = 6.dp), fontSize = AppType.bodyLarge)
            Text(
                poll.question,
                Modifier.weight(1f),
                color = content,
                fontSize = AppType.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            if (closed) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = colorScheme.surface.copy(alpha = 0.7f),
                ) {
                    Text(
                        stringResource(R.string.compose_poll_closed),
                        Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        fontSize = AppType.labelMedium,
                    )
                }
            }
        }
        // When closed, the subtitle shows the final-results text. Otherwise it shows the pick-one
        // or pick-many hint, followed by a countdown when closesAt is set.
        Text(
            if (closed) {
                stringResource(R.string.compose_poll_final)
            } else {
                buildString {
                    append(
                        stringResource(
                            if (poll.multi) R.string.compose_poll_pick_multi else R.string.compose_poll_pick_one,
                        ),
                    )
                    poll.closesAt?.let { append(" \u00B7 ").append(closesInLabel(context, it, now)) }
                }
            },
            color = content.copy(alpha = 0.75f),
            fontSize = AppType.labelMedium,
        )
        poll.options.forEachIndexed { i, label ->
            val mine = i in myAnswers
            // getOrElse defaults to 0 when fractions or counts have fewer entries than options.
            val target = fractions.getOrElse(i) { 0f }
            // Animates the bar toward its new share. Under reduced motion snap() makes it jump
            // straight to the value.
            val fill by animateFloatAsState(
                targetValue = target,
                animationSpec = if (reduceMotion) snap() else tween(600),
                label = "poll fill",
            )
            // Votes are disabled while a submit is in flight, once the poll is closed, and when
            // the entry is not a message.
            val voteEnabled = !submitting && !closed && entry.isMessage
            val voteCount = counts.getOrElse(i) { 0 }
            // Spoken description is the plural vote count for this option, with the your-answer
            // text added when it is one of mine.
            val voteA11y = pluralStringResource(
                R.plurals.compose_poll_option_votes,
                voteCount,
                label,
                voteCount,
            ) + if (mine) stringResource(R.string.compose_poll_your_answer) else ""
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(colorScheme.surface.copy(alpha = 0.55f))
                    .clickable(
                        enabled = voteEnabled,
                        role = if (poll.multi) Role.Checkbox else Role.RadioButton,
                    ) {
                        // Builds the complete new answer set, not a change. In a multi poll with
                        // myAnswers [0, 2], tapping 1 gives [0, 1, 2] and tapping 2 gives [0].
                        val next = if (poll.multi) {
                            if (mine) myAnswers - i else (myAnswers + i).sorted()
                        } else {
                            // Single-choice: tapping the current answer clears it, else switches.
                            if (mine) emptyList() else listOf(i)
                        }
                        // Set before launching so every row is disabled at once. The two states
                        // let pollVoteSubmit set error and clear submitting.
                        submitting = true
                        scope.launch {
                            pollVoteSubmit(context, entry, next, errorState, submittingState)
                        }
                    }
                    .semantics { contentDescription = voteA11y },
            ) {
                // matchParentSize layers the fill behind the row content. Its width is the
                // animated fraction clamped to 0..1, and it is drawn stronger for my own answers.
                Box(Modifier.matchParentSize()) {
                    Box(
                        Modifier
                            .fillMaxWidth(fill.coerceIn(0f, 1f))
                            .fillMaxHeight()
                            .background(colorScheme.primary.copy(alpha = if (mine) 0.38f else 0.22f)),
                    )
                }
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A box glyph for multi polls and a radio glyph for single polls, drawn filled
                    // when the option is mine.
                    Text(
                        if (mine) (if (poll.multi) "\u2611" else "\u25C9") else (if (poll.multi) "\u2610" else "\u25CB"),
                        Modifier.padding(end = 8.dp),
                        color = if (mine) colorScheme.primary else content,
                        fontSize = AppType.bodyMedium,
                    )
                    Text(
                        label,
                        Modifier.weight(1f),
                        color = content,
                        fontSize = AppType.bodyMedium,
                        fontWeight = if (mine) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    Text(
                        counts.getOrElse(i) { 0 }.toString(),
                        color = content,
                        fontSize = AppType.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Text(
            stringResource(R.string.compose_poll_visible),
            color = content.copy(alpha = 0.65f),
            fontSize = AppType.labelMedium,
        )
        // The see-votes button appears only when at least one person has voted.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                pluralStringResource(R.plurals.compose_poll_voted, voters, voters),
                Modifier.weight(1f),
                color = content.copy(alpha = 0.75f),
                fontSize = AppType.labelMedium,
            )
            if (voters > 0) {
                TextButton(onClick = { showVoters = true }) {
                    Text(stringResource(R.string.compose_poll_see_votes), fontSize = AppType.bodySmall)
                }
            }
        }
        // The close action is offered only while the poll is open and canClosePoll(entry) is true.
        // remember(entry) keeps that check until the entry changes.
        if (!closed && remember(entry) { SignalMessaging.canClosePoll(entry) }) {
            TextButton(
                onClick = {
                    if (!closePending) {
                        closePending = true
                    } else {
                        submitting = true
                        scope.launch {
                            pollCloseSubmit(context, entry, errorState, submittingState, closePendingState)
                        }
                    }
                },
                enabled = !submitting,
            ) {
                Text(
                    stringResource(
                        if (closePending) R.string.compose_poll_tap_again else R.string.compose_poll_close,
                    ),
                    fontSize = AppType.bodySmall,
                )
            }
        }
        error?.let {
            Text(
                it,
                color = colorScheme.error,
                fontSize = AppType.labelMedium,
            )
        }
    }
    // The voters dialog is drawn outside the column and closes itself by clearing showVoters.
    if (showVoters) {
        PollVotersDialog(poll, me, nameOf) { showVoters = false }
    }
}

/**
 * Row of filter chips for the auto-close choice. A chip is selected when its value equals
 * selected, including the null never chip, and all chips are disabled while sending.
 */
@Composable
private fun PollCloseChoice(
    selected: Long?,
    enabled: Boolean,
    onSelect: (Long?) -> Unit,
) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.compose_poll_close_auto), fontSize = AppType.bodyMedium)
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The leading null entry is the "never" choice, listed before the fixed durations.
            val choices = listOf<Long?>(null) + PollRef.DURATION_CHOICES
            choices.forEach { ms ->
                val label = ms?.let { pollDurationLabel(context, it) }
                    ?: stringResource(R.string.compose_poll_never)
                // The spoken description differs from the short visible label, e.g. "close after"
                // plus the duration instead of the duration alone.
                val spoken = if (ms == null) {
                    stringResource(R.string.compose_poll_dont_close)
                } else {
                    stringResource(R.string.compose_poll_close_after, label)
                }
                FilterChip(
                    selected = selected == ms,
                    onClick = { onSelect(ms) },
                    label = { Text(label, fontSize = AppType.labelMedium) },
                    modifier = Modifier.semantics {
                        contentDescription = spoken
                    },
                    enabled = enabled,
                )
            }
        }
    }
}

/**
 * Picks the largest whole unit: 604,800,000 ms is a week, 86,400,000 a day and 3,600,000 an hour.
 * 1,209,600,000 gives 2 weeks, 259,200,000 gives 3 days and 90,000,000 gives 25 hours. Under an
 * hour is rounded up to 1 hour, and 0 falls into the weeks branch with a count of 0.
 */
fun pollDurationLabel(context: Context, ms: Long): String = context.resources.run {
    when {
        ms % 604_800_000L == 0L -> {
            val weeks = (ms / 604_800_000L).toInt()
            getQuantityString(R.plurals.compose_poll_weeks, weeks, weeks)
        }
        ms % 86_400_000L == 0L -> {
            val days = (ms / 86_400_000L).toInt()
            getQuantityString(R.plurals.compose_poll_days, days, days)
        }
        else -> {
            val hours = (ms / 3_600_000L).coerceAtLeast(1L).toInt()
            getQuantityString(R.plurals.compose_poll_hours, hours, hours)
        }
    }
}

/**
 * Whole minutes left, rounded down, with past times clamped to 0. For example, 30 s gives the
 * "soon" text, 59 min gives minutes, 47 h 59 min gives 47 hours, and 71 h gives 2 days.
 */
fun closesInLabel(context: Context, closesAt: Long, now: Long): String {
    val minutes = (closesAt - now).coerceAtLeast(0L) / 60_000
    return context.resources.run {
        when {
            minutes < 1L -> getString(R.string.compose_poll_closes_soon)
            minutes < 60L -> getString(R.string.compose_poll_closes_minutes, minutes.toInt())
            minutes < 48 * 60L -> {
                val hours = (minutes / 60).toInt()
                getQuantityString(R.plurals.compose_poll_closes_hours, hours, hours)
            }
            else -> {
                val days = (minutes / (24 * 60)).toInt()
                getQuantityString(R.plurals.compose_poll_closes_days, days, days)
            }
        }
    }
}

/** Who-voted-what dialog listing the voters of each option. */
@Composable
private fun PollVotersDialog(
    poll: PollRef,
    me: String?,
    nameOf: (String) -> String?,
    onClose: () -> Unit,
) {
    // Resolved up front because the local name() below is not composable and cannot call
    // stringResource.
    val you = stringResource(R.string.compose_you)
    val someone = stringResource(R.string.compose_someone)
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.cd_close_dialog)) } },
        title = { Text(poll.question) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Own identity shows as "you"; others resolve via nameOf, falling back
                // to a generic label when unknown.
                fun name(identity: String) = when (identity) {
                    me -> you
                    else -> nameOf(identity) ?: someone
                }
                poll.options.forEachIndexed { i, label ->
                    val voters = poll.votersFor(i).map { name(it) }.sorted()
                    Column {
                        // Header is the option label followed by its voter count.
                        Text("$label \u00B7 ${voters.size}", fontWeight = FontWeight.SemiBold)
                        Text(
                            if (voters.isEmpty()) stringResource(R.string.compose_poll_no_votes) else voters.joinToString(", "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = AppType.bodySmall,
                        )
                    }
                }
            }
        },
    )
}

/** Identity -> display name, or "@username"; null when unknown. */
fun pollVoterName(id: String): String? =
    SignalMessaging.contact(id)?.let { c -> c.displayName ?: c.username?.let { "@$it" } }
