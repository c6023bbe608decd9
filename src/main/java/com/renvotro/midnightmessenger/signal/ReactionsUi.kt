/*
 * Compose UI and helpers for reacting to a chat entry and for seeing who reacted. Every send goes
 * through SignalMessaging.react, whose result is null on success or a message to show, and a null
 * emoji takes the user's reaction back. ReactionPicker builds emoji rows from the base set plus
 * the packs the founding tier unlocks, and hosts ReactionQuickRow, which shows the QuickReactions
 * row and can open ReactionFullPicker. Every cell is a ReactionChoice that records picks in
 * QuickReactions and passes the emoji, or null to remove, up through onPick. ReactionListDialog
 * lists reactors with your row first and clearable.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.i18n.AppLanguage
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import kotlinx.coroutines.launch
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.ui.appSecurePolicy

/** Sends the reaction update, keeps its error, and closes the dialog when there is none. */
private suspend fun reactionListDialogSend(
    context: Context,
    entry: ChatEntry,
    onClose: () -> Unit,
    errorState: MutableState<String?>,
) {
    // A null emoji takes the user's reaction back; the returned message, or null on success, is
    // stored first so the dialog can show it before deciding whether to close.
    errorState.value = SignalMessaging.react(context, entry, null)
    if (errorState.value == null) onClose()
}

/** Double-tap reaction: react with the user's [QuickReactions.lastUsed]
 * through [SignalMessaging.react]; does nothing when it is already the
 * user's reaction on the message. Returns null on success or when nothing
 * was sent, otherwise the message the UI should surface. */
suspend fun doubleTapReact(context: Context, entry: ChatEntry): String? {
    val emoji = QuickReactions.lastUsed(context)
    // Skips the send when the user's recorded reaction already equals the last-used emoji; without
    // this a repeated double tap would call react again with the same emoji. Example:
    // reactions[myId] is a heart and lastUsed is a heart, so null is returned and nothing is sent.
    if (SignalMessaging.myId()?.let { entry.reactions[it] } == emoji) return null
    return SignalMessaging.react(context, entry, emoji)
}

/**
 * Quick-reaction row: the user's picks ([QuickReactions.row]) plus a `+`
 * that expands the full picker, searchable by keyword and topped by the
 * recent picks. Tapping the already-set emoji removes the reaction.
 */
@Composable
fun ReactionQuickRow(entry: ChatEntry, rows: List<List<String>>, busy: Boolean, onPick: (String?) -> Unit) {
    val context = LocalContext.current
    // The user's current reaction on this entry, or null when there is no own id or no reaction;
    // each cell compares against it to choose add or remove.
    val mine = SignalMessaging.myId()?.let { entry.reactions[it] }
    var expanded by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Read once and kept for this row's lifetime, so picks recorded while it is open do not
        // reshuffle the visible cells.
        val quick = remember { QuickReactions.row(context) }
        quick.forEach { emoji ->
            ReactionChoice(mine, busy, context, onPick, emoji)
        }
        // The + cell toggles the full picker and shows a minus sign while it is open; like the
        // cells, it is disabled while busy.
        val expand = stringResource(R.string.react_add)
        Surface(
            modifier = Modifier
                .size(48.dp)
                .semantics { contentDescription = expand }
                .clickable(enabled = !busy) { expanded = !expanded },
            shape = RoundedCornerShape(24.dp),
            color = CherAmi.colors.raised,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    if (expanded) "\u2212" else "+",
                    color = CherAmi.colors.text,
                    fontSize = AppType.titleLarge,
                )
            }
        }
    }
    // Full library + search: every offered emoji across all rows, once.
    if (expanded) ReactionFullPicker(rows.flatten().distinct()) { emoji, name ->
        ReactionChoice(mine, busy, context, onPick, emoji, name)
    }
}

/** One reaction cell: a square glyph button (tap = react, or remove when it
 * is already the user's reaction). The current reaction gets the raised
 * highlight; other cells stay bare. */
@Composable
private fun ReactionChoice(
    mine: String?,
    busy: Boolean,
    context: Context,
    onPick: (String?) -> Unit,
    emoji: String,
    name: String? = null,
) {
    // Tapping the emoji that is already the user's reaction removes it, so both the label and the
    // value sent switch on this flag; name falls back to the emoji itself when no readable name is
    // given, as in the quick row.
    val alreadyReacted = emoji == mine
    val label = if (alreadyReacted) {
        stringResource(R.string.chat_react_remove, name ?: emoji)
    } else {
        stringResource(R.string.chat_react_with, name ?: emoji)
    }
    Surface(
        modifier = Modifier
            .size(48.dp)
            .semantics { contentDescription = label }
            .clickable(enabled = !busy) {
                // Only an added emoji is recorded as a recent pick; a removal leaves
                // QuickReactions unchanged. onPick then gets null for a removal and the emoji
                // otherwise.
                if (emoji != mine) QuickReactions.remember(context, emoji)
                onPick(if (alreadyReacted) null else emoji)
            },
        shape = RoundedCornerShape(24.dp),
        color = if (alreadyReacted) CherAmi.colors.raised else Color.Transparent,
    ) {
        Box(contentAlignment = Alignment.Center) {
            ReactionGlyph(emoji)
        }
    }
}

/** Full emoji library with search. A blank query shows the whole grid topped
 * by a recent row; a query filters that same grid. */
@Composable
private fun ReactionFullPicker(allEmoji: List<String>, glyphButton: @Composable (String, String) -> Unit) {
    val context = LocalContext.current
    // The search table and the language tag are loaded once and kept for as long as this picker
    // stays composed.
    val table = remember { EmojiSearch.load(context) }
    val lang = remember { AppLanguage.current(context).tag }
    var query by remember { mutableStateOf("") }
    // Twelve cells per row at a screen width of 600dp or more, otherwise eight; a 411dp-wide phone
    // gets eight.
    val cell = if (LocalConfiguration.current.screenWidthDp >= 600) 12 else 8
    // Re-run only when the query or the offered list changes, not on every recomposition.
    val filtered = remember(query, allEmoji) { table.search(query, allEmoji, lang) }
    // Recent picks are limited to emoji offered here, so a recent pick absent from rows is left
    // out; the list is read once.
    val recent = remember { QuickReactions.recent(context).filter(allEmoji::contains) }
    Column(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The recent row shows only while the query is blank and at least one recent pick survives
        // the filter.
        if (query.isBlank() && recent.isNotEmpty()) {
            Text(stringResource(R.string.react_recent), color = CherAmi.colors.muted, fontSize = AppType.labelMedium, modifier = Modifier.padding(horizontal = 4.dp))
            FlowRow(maxItemsInEachRow = cell) {
                // Cells are labelled with the table's name for the current language when it has
                // one, else with the emoji itself.
                recent.forEach { e -> glyphButton(e, table.name(e, lang) ?: e) }
            }
        }
        // An empty search result shows a centred notice instead of an empty grid.
        if (filtered.isEmpty()) {
            Text(
                stringResource(R.string.react_search_none),
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                color = CherAmi.colors.muted,
                fontSize = AppType.bodyMedium,
                textAlign = TextAlign.Center,
            )
        } else {
            FlowRow(maxItemsInEachRow = cell) {
                filtered.forEach { e -> glyphButton(e, table.name(e, lang) ?: e) }
            }
        }
        // Search field sits below the grid it filters.
        val hint = stringResource(R.string.react_search)
        Surface(
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(24.dp),
            color = CherAmi.colors.raised,
        ) {
            Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Search, null, tint = CherAmi.colors.muted, modifier = Modifier.size(20.dp))
                Spacer(Modifier.size(8.dp))
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // BasicTextField draws no placeholder, so the hint sits in the same Box
                    // beneath it and disappears once any character, even a space, is typed.
                    if (query.isEmpty()) Text(hint, color = CherAmi.colors.muted, fontSize = AppType.bodyLarge)
                    // Input is cut to its first 40 characters, so a pasted 50-character query
                    // keeps only the first 40; autocorrect is off and the keyboard offers a search
                    // action.
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it.take(40) },
                        singleLine = true,
                        textStyle = TextStyle(color = CherAmi.colors.text, fontSize = AppType.bodyLarge),
                        cursorBrush = SolidColor(CherAmi.colors.text),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search, autoCorrectEnabled = false),
                        modifier = Modifier.fillMaxWidth().semantics { contentDescription = hint },
                    )
                }
            }
        }
    }
}

/**
 * "Who reacted" dialog: every reactor with their own glyph and name (the
 * community name, else the contact's name or @username, else "them").
 * Tapping your own row clears just your reaction.
 */
@Composable
fun ReactionListDialog(entry: ChatEntry, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = SignalMessaging.myId()
    val error = remember { mutableStateOf<String?>(null) }
    // Rows are sorted with ReactionListDialogSortComparator, whose key is whether an entry belongs
    // to someone other than me; false sorts before true and sortedWith is stable, so your row
    // leads and the others keep the map's order.
    AppAlertDialog(
        onClose,
        confirmButton = { TextButton(onClose) { Text(stringResource(R.string.ok)) } },
        title = { Text(stringResource(R.string.chat_reactions_title)) },
        text = {
            Column(
                Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Your own reaction first; the rest keep their order.
                entry.reactions.entries.sortedWith(ReactionListDialogSortComparator<Map.Entry<String, String>>(me.orEmpty())).forEach { (pid, emoji) ->
                    val isMe = pid == me
                    // Name order: the "you" string for your row, then the community name when the
                    // entry has a groupId and it resolves, then the contact's display name, then @
                    // plus the username, and if all are null the "them" string. Example: a contact
                    // with no display name and username x shows as @x.
                    val name = when {
                        isMe -> stringResource(R.string.react_you)
                        else -> entry.groupId?.let { SignalMessaging.communityName(it, pid) }
                            ?: SignalMessaging.contact(pid)?.let { it.displayName ?: it.username?.let { u -> "@$u" } }
                    } ?: stringResource(R.string.chat_them_capital)
                    // Only your own row is clickable; the other rows are plain.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .then(
                                if (isMe) Modifier.clickable {
                                    scope.launch {
                                        // On failure the dialog stays open with the error text
                                        // below the list; on success it closes.
                                        SignalMessaging.react(context, entry, null)?.let { error.value = it } ?: onClose()
                                    }
                                } else Modifier,
                            )
                            .padding(horizontal = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ReactionGlyph(emoji)
                        Column(Modifier.weight(1f)) {
                            Text(name, color = CherAmi.colors.text, fontSize = AppType.bodyLarge)
                            if (isMe) Text(stringResource(R.string.react_tap_remove), color = CherAmi.colors.muted, fontSize = AppType.labelMedium)
                        }
                    }
                }
                // The last error stays shown; a later successful tap closes the dialog instead of
                // clearing it.
                if (error.value != null) Text(error.value!!, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall)
            }
        },
    )
}

/** Sends reactions picked outside the message sheet. */
internal object ReactionActions {
    /** React to [entry] with [emoji] (null takes the reaction back); true when it went out. */
    suspend fun send(context: Context, entry: ChatEntry, emoji: String?): Boolean =
        SignalMessaging.react(context, entry, emoji) == null
}

/**
 * The viewer's "more" sheet: the full reaction library for [entry], then reply and edit when the
 * chat offers them (null hides the action). Picking a reaction sends it and closes the sheet.
 */
@Composable
fun ReactionPicker(
    entry: ChatEntry,
    onReply: (() -> Unit)?,
    onEdit: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Collected so that a tier change recomposes the picker with the packs that tier unlocks.
    val tier by SignalMessaging.foundingTier.collectAsState()
    // The base reactions always come first, then the second element of each pack whose key is at
    // or below the tier, in the map's iteration order.
    val rows = listOf(ChatPayload.BASE_REACTIONS) +
        ChatPayload.EMOJI_PACKS.filterKeys { it <= tier }.values.map { it.second }
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(securePolicy = appSecurePolicy()),
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // busy disables every cell and the + toggle until the send finishes; on success
                // the sheet closes, on failure busy is cleared and the failure text appears.
                // failed is never reset, so the text stays through later attempts until the sheet
                // closes.
                ReactionQuickRow(entry, rows, busy) { emoji ->
                    busy = true
                    scope.launch {
                        val sent = ReactionActions.send(context, entry, emoji)
                        busy = false
                        if (sent) onDismiss() else failed = true
                    }
                }
                if (failed) Text(stringResource(R.string.media_react_failed), color = MaterialTheme.colorScheme.error)
                // Reply and edit appear only when their callbacks are non-null.
                onReply?.let { TextButton(onClick = it) { Text(stringResource(R.string.chat_actions_reply)) } }
                onEdit?.let { TextButton(onClick = it) { Text(stringResource(R.string.action_edit)) } }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) } },
    )
}
