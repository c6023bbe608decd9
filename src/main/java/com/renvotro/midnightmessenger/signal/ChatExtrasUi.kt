/*
 * Builds the chat screen's extra Compose pieces: message markup rendered as styled text with
 * tappable spoilers and links, formatting buttons that wrap the selected text in markers, a
 * note-to-self entry, folder chips with an edit dialog, and a strip listing scheduled messages.
 * Folder and schedule state come from the flows in ChatExtrasStore, which the composables load
 * from a LaunchedEffect and collect as state. User actions are passed to suspend helpers launched
 * in a remembered coroutine scope. Spoiler reveal state and link handling stay with the caller
 * through the revealed set and the onReveal and onLink callbacks.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.MessageFormatting
import com.renvotro.midnightmessenger.signalpilot.MessageFormatting.Style
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Renders [text] as a formatted [AnnotatedString]. [revealed] holds the indices
 * of spoiler spans the user has tapped open.
 */
internal fun formattedText(
    text: String,
    color: Color,
    revealed: Set<Int>,
    onReveal: (Int) -> Unit,
    link: Regex,
    onLink: (String) -> Unit,
): AnnotatedString {
    // Every span offset below is applied to message.text, so the spans must index the parsed text
    // and not the raw input.
    val message = MessageFormatting.parse(text)
    return buildAnnotatedString {
        append(message.text)
        // The index counts all spans, not only spoilers, and it is the number stored in revealed
        // and passed to onReveal. For spans [BOLD, SPOILER], the spoiler is index 1.
        message.spans.forEachIndexed { index, span ->
            when (span.style) {
                Style.BOLD -> addStyle(SpanStyle(fontWeight = FontWeight.Bold), span.start, span.end)
                Style.ITALIC -> addStyle(SpanStyle(fontStyle = FontStyle.Italic), span.start, span.end)
                Style.STRIKE -> addStyle(
                    SpanStyle(textDecoration = TextDecoration.LineThrough),
                    span.start,
                    span.end,
                )
                // The code background is a 12% alpha tint of the caller's text color, so it
                // follows light and dark themes.
                Style.MONO -> addStyle(
                    SpanStyle(fontFamily = FontFamily.Monospace, background = color.copy(alpha = 0.12f)),
                    span.start,
                    span.end,
                )
                Style.SPOILER -> {
                    // A revealed spoiler gets no style and no link and shows as plain text. A
                    // hidden one draws transparent text on a 55% alpha block, so it keeps its
                    // width and line breaks but cannot be read.
                    if (index !in revealed) {
                        addStyle(
                            SpanStyle(color = Color.Transparent, background = color.copy(alpha = 0.55f)),
                            span.start,
                            span.end,
                        )
                        // The tag includes the index so that each spoiler's annotation is
                        // distinct. Tapping it only reports the index, and the caller must add it
                        // to revealed and rebuild for the text to show.
                        addLink(
                            LinkAnnotation.Clickable(
                                tag = "spoiler-$index",
                                linkInteractionListener = { onReveal(index) },
                            ),
                            span.start,
                            span.end,
                        )
                    }
                }
            }
        }
        // Links that overlap a still hidden spoiler are skipped.
        for (match in link.findAll(message.text)) {
            // Trailing punctuation is not taken into the link.
            var target = match.value.trimEnd('.', ',', '!', '?', ';', ':')
            // A URL such as https://en.wikipedia.org/wiki/Foo_(bar) legitimately ends
            // in ")"; only closing parens without a matching "(" are dropped.
            while (target.endsWith(")") && target.count { it == ')' } > target.count { it == '(' }) {
                // Only unbalanced closing parens are removed, one at a time. "a.com/x)" has one
                // ")" and no "(", so it becomes "a.com/x", while "wiki/Foo_(bar)" is balanced and
                // stays whole.
                target = target.dropLast(1)
            }
            // The link's range and the spoiler's range are both half-open and overlap when each
            // starts before the other ends. A link at 5 with trimmed length 10 covers 5 to 15, and
            // a hidden spoiler from 12 to 20 overlaps it.
            val concealed = message.spans.withIndex().any {
                it.value.style == Style.SPOILER && it.index !in revealed &&
                    match.range.first < it.value.end &&
                    match.range.first + target.length > it.value.start
            }
            if (concealed) continue
            // The range ends at the trimmed length, so dropped punctuation and parens are neither
            // underlined nor clickable. The tag is the trimmed target, which is the same string
            // given to onLink.
            addLink(
                LinkAnnotation.Clickable(
                    tag = target,
                    styles = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline)),
                    linkInteractionListener = { onLink(target) },
                ),
                match.range.first,
                match.range.first + target.length,
            )
        }
    }
}

/** Formatting chips over the selection; tap wraps it in the marker. */
@Composable
internal fun FormatRow(value: TextFieldValue, onChange: (TextFieldValue) -> Unit) {
    // A collapsed selection is a bare cursor, so the whole row is left out of the layout instead
    // of being drawn disabled.
    if (value.selection.collapsed) return // formatting needs a selection
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each pair maps a label resource to the marker that MessageFormatting is expected to
        // parse. The spoiler marker is two characters long, which wrapSelection accounts for
        // through marker.length.
        listOf(
            R.string.compose_format_bold to "*",
            R.string.compose_format_italic to "_",
            R.string.compose_format_strike to "~",
            R.string.compose_format_mono to "`",
            R.string.compose_format_spoiler to "||",
        ).forEach { (label, marker) ->
            TextButton(onClick = { onChange(wrapSelection(value, marker)) }) {
                Text(stringResource(label))
            }
        }
    }
}

/**
 * Splices the marker before and after the selection. min and max are used because a selection
 * dragged backwards has start greater than end. For "hi there" with 3..8 selected and "*", the
 * result is "hi *there*" with the cursor at 8 + 2 = 10.
 */
internal fun wrapSelection(value: TextFieldValue, marker: String): TextFieldValue {
    val start = value.selection.min
    val end = value.selection.max
    // The 4000-character limit is checked against the wrapped text, so wrapping can be refused
    // even when the original text fits.
    val text = value.text.substring(0, start) +
        marker + value.text.substring(start, end) + marker +
        value.text.substring(end)
    // Too long once wrapped: leave the text as it is.
    if (text.length > 4000) return value
    // The cursor lands after the closing marker.
    return TextFieldValue(
        text = text,
        selection = TextRange(end + marker.length * 2),
    )
}

/** Entry for the note-to-self conversation; hidden while the own account id is unknown. */
@Composable
internal fun NoteToSelfRow(onOpen: (String) -> Unit) {
    // The conversation id handed to onOpen is the user's own account id.
    val self = SignalMessaging.myAccountId() ?: return
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onOpen(self) }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the row's two texts already give it its
        // accessible label.
        PrivateAvatarBadge {
            Icon(Icons.Filled.Edit, contentDescription = null)
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the texts all the width left after the badge and spacer.
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.compose_note_to_self), fontWeight = FontWeight.SemiBold)
            Text(
                text = stringResource(R.string.compose_note_to_self_sub),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.bodyMedium,
            )
        }
    }
}

/**
 * Shows the built-in folders, then the custom ones, then an add chip. Long-pressing a custom chip
 * edits it. The selected key is either a built-in enum name or a custom folder id, and both are
 * compared in the same string space.
 */
@Composable
internal fun FolderChips(
    rows: List<ChatFolders.Row>,
    selected: String,
    onSelect: (String) -> Unit,
    names: Map<String, String>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The folders come from the shared store flow, so an edit made here or anywhere else
    // recomposes the chips.
    val folders by ChatExtrasStore.folders.collectAsState()
    // Keyed on Unit, the load runs once each time the chips enter composition.
    LaunchedEffect(Unit) { ChatExtrasStore.load(context) }
    var editing by remember { mutableStateOf<ChatFolder?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Counts are recomputed only when rows or folders change. The map is keyed by built-in name or
    // folder id, and a missing key means zero.
    val counts = remember(rows, folders) { folders.unreadCounts(rows) }
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // PEOPLE is left out of this chip row.
        ChatFolders.BuiltIn.entries.filter { it != ChatFolders.BuiltIn.PEOPLE }.forEach { builtIn ->
            Chip(
                label = stringResource(builtInLabel(builtIn)),
                unread = counts[builtIn.name] ?: 0,
                selected = selected == builtIn.name,
                onClick = { onSelect(builtIn.name) },
                onLongClick = null,
            )
        }
        folders.custom.forEach { folder ->
            Chip(
                label = folder.name,
                unread = counts[folder.id] ?: 0,
                selected = selected == folder.id,
                onClick = { onSelect(folder.id) },
                onLongClick = { editing = folder },
            )
        }
        // The add chip disappears once there are 10 custom folders, which caps how many can be
        // created from here.
        if (folders.custom.size < 10) {
            Chip(
                label = stringResource(R.string.compose_folder_add),
                unread = 0,
                selected = false,
                onClick = { creating = true },
                onLongClick = null,
            )
        }
    }
    // A non-null editing value opens the dialog in edit mode for that folder, and creating alone
    // opens it empty.
    if (creating || editing != null) {
        // onSave copies editing into existing before clearing it. The coroutine runs later, after
        // editing has been set to null, so reading the state there would lose the folder.
        FolderDialog(
            folder = editing,
            names = names,
            onClose = { creating = false; editing = null },
            onSave = { name, chats, delete ->
                val existing = editing
                scope.launch { folderChipsSave(context, delete, existing, selected, onSelect, name, chats) }
                creating = false
                editing = null
            },
        )
    }
}

/**
 * The when is exhaustive over the enum, so adding a built-in folder forces a label here.
 */
private fun builtInLabel(folder: ChatFolders.BuiltIn) = when (folder) {
    ChatFolders.BuiltIn.ALL -> R.string.compose_folder_all
    ChatFolders.BuiltIn.UNREAD -> R.string.compose_folder_unread
    ChatFolders.BuiltIn.PEOPLE -> R.string.compose_folder_people
    ChatFolders.BuiltIn.GROUPS -> R.string.grp_groups
}

/**
 * The Box gives each chip at least a 48dp touch height, while the pill inside stays its natural
 * size. The long-click label is offered only when a long-click action exists, so accessibility
 * services announce editing only on custom folders.
 */
@Composable
private fun Chip(
    label: String,
    unread: Int,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
) {
    val editLabel = stringResource(R.string.compose_folder_edit_label)
    val colors = CherAmi.colors
    Box(
        Modifier
            .heightIn(min = 48.dp) // touch target ≥48dp
            .combinedClickable(
                onLongClickLabel = if (onLongClick != null) editLabel else null,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .semantics { this.selected = selected },
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = if (selected) colors.primary else colors.raised,
        ) {
            // A non-zero unread count is appended after two spaces, and zero shows the bare label.
            Text(
                text = if (unread > 0) "$label  $unread" else label,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = if (selected) colors.onPrimary else colors.text,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * The dialog serves both for a new folder and for editing one, depending on whether folder is
 * null. It reports the name, the chat set and a delete flag through onSave, and it keeps nothing
 * itself.
 */
@Composable
private fun FolderDialog(
    folder: ChatFolder?,
    names: Map<String, String>,
    onClose: () -> Unit,
    onSave: (name: String, chats: Set<String>, delete: Boolean) -> Unit,
) {
    // remember has no key, so the fields are seeded from folder only when the dialog enters
    // composition. FolderChips removes it when it closes, so each opening starts fresh.
    var name by remember { mutableStateOf(folder?.name ?: "") }
    var chats by remember { mutableStateOf(folder?.chats ?: emptySet()) }
    AppAlertDialog(
        onClose,
        title = {
            Text(
                stringResource(
                    if (folder == null) R.string.compose_folder_new else R.string.compose_folder_edit,
                ),
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(name, chats, false) },
                enabled = ChatFolders.validName(name.trim()),
            ) { Text(stringResource(R.string.action_save)) }
        },
        dismissButton = {
            Row {
                // Delete appears only for an existing folder and sends the current name and chats
                // with delete set to true.
                if (folder != null) {
                    TextButton(onClick = { onSave(name, chats, true) }) {
                        Text(stringResource(R.string.action_delete))
                    }
                }
                TextButton(onClick = onClose) {
                    Text(stringResource(R.string.action_cancel))
                }
            }
        },
        text = {
            Column(
                Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // take(24) runs on every change, so a paste is cut to 24 characters instead of
                // being refused.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(24) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.compose_folder_name)) },
                    singleLine = true,
                )
                Text(
                    text = stringResource(R.string.compose_folder_local),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium,
                )
                // One row per entry in names, keyed by chat id. Ids already in chats but absent
                // from names stay in the set unchanged.
                names.forEach { (id, title) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Tapping the row and tapping the checkbox both toggle the same
                                // set, so either one selects the chat.
                                chats = if (id in chats) chats - id else chats + id
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = id in chats,
                            onCheckedChange = { checked ->
                                chats = if (checked) chats + id else chats - id
                            },
                        )
                        Text(title)
                    }
                }
            }
        },
    )
}

/**
 * The scheduled-messages strip above the thread: a pending count plus one row
 * per queued message with edit, send-now and cancel. Whether a message is held
 * on the phone or on the relay is shown.
 */
@Composable
internal fun ScheduledBar(conversationId: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val queue by ChatExtrasStore.queue.collectAsState()
    // The MutableState itself is passed to the remove and edit helpers so they can set the notice,
    // and status reads and writes through it.
    val notice = remember { mutableStateOf<String?>(null) }
    var status by notice
    // Load the queue, then reconcile it with the relay when the thread opens.
    LaunchedEffect(Unit) {
        // The queue is loaded before it is reconciled, so the relay check works on stored entries.
        ChatExtrasStore.load(context)
        ChatExtrasStore.reconcileRelay(context)
    }
    val mine = queue.forChat(conversationId)
    // The notice is drawn before the empty check, so a message about cancelling the last item
    // still appears once the list is empty.
    status?.let {
        Text(
            text = it,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
    }
    if (mine.isEmpty()) return // invisible until a schedule exists
    var editing by remember { mutableStateOf<ScheduledMessage?>(null) }
    // Medium date and short time in the default locale, created once for this composition.
    val timeFormat = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ScheduledClock()
            Text(
                text = "  " + stringResource(R.string.compose_scheduled_count, mine.size),
                fontSize = AppType.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The labels are resolved once, before the loop, and reused for every row.
        val photoLabel = stringResource(R.string.compose_photo)
        val videoLabel = stringResource(R.string.chat_preview_video)
        val voiceLabel = stringResource(R.string.chat_preview_voice)
        val fileLabel = stringResource(R.string.compose_file)
        val notSent = stringResource(R.string.compose_not_sent)
        val onRelay = stringResource(R.string.compose_scheduled_on_relay)
        val onPhone = stringResource(R.string.compose_scheduled_on_phone)
        val waiting = stringResource(R.string.chat_info_waiting)
        mine.forEach { scheduled ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Media items are labelled by kind ahead of their caption.
                    val kind = when (scheduled.kind) {
                        ScheduledMessage.MediaKind.PHOTO -> "\uD83D\uDCF7 " + photoLabel
                        ScheduledMessage.MediaKind.VIDEO -> "\uD83C\uDFAC " + videoLabel
                        ScheduledMessage.MediaKind.VOICE -> "\uD83C\uDFA4 " + voiceLabel
                        ScheduledMessage.MediaKind.FILE -> "\uD83D\uDCCE " + fileLabel
                        // A null kind means a plain text message, which gets no prefix.
                        null -> null
                    }
                    // The separator is added only when a caption exists. A photo with no text
                    // shows just its label, and a photo with "hi" shows the label, the separator
                    // and the preview of "hi".
                    Text(
                        text = kind?.let { it + if (scheduled.text.isNotBlank()) " \u00B7 " else "" }
                            .orEmpty() + MessageFormatting.preview(scheduled.text),
                        fontSize = AppType.bodySmall,
                        maxLines = 2,
                    )
                    val repeat = scheduled.repeat?.let {
                        " \u00B7 \uD83D\uDD01 " + stringResource(repeatLabel(it))
                    }.orEmpty()
                    // A failed item shows only the not-sent text. A whenOnline item always counts
                    // as held on the phone, and only timed items show the send time and where they
                    // are held. The repeat suffix is added in every case.
                    val whenText = when {
                        scheduled.failed -> notSent
                        scheduled.whenOnline -> waiting + " \u00B7 " + onPhone
                        else -> timeFormat.format(Date(scheduled.sendAt)) + " \u00B7 " +
                            (if (scheduled.onRelay) onRelay else onPhone)
                    } + repeat
                    Text(
                        text = whenText,
                        color = if (scheduled.failed) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppType.labelMedium,
                    )
                }
                // A failed message can only be retried or deleted, not edited.
                if (!scheduled.failed) {
                    TextButton(onClick = { editing = scheduled }) {
                        Text(stringResource(R.string.action_edit))
                    }
                }
                // Send now and retry go through the same helper. Only the label differs with the
                // failed flag.
                TextButton(onClick = {
                    scope.launch { sendDueScheduledMessage(context, scheduled) }
                }) {
                    Text(
                        stringResource(
                            if (scheduled.failed) R.string.compose_retry else R.string.compose_send_now,
                        ),
                    )
                }
                TextButton(onClick = {
                    scope.launch { removeScheduledMessage(context, scheduled, notice) }
                }) {
                    Text(
                        stringResource(
                            if (scheduled.failed) R.string.action_delete else R.string.action_cancel,
                        ),
                    )
                }
            }
        }
    }
    // The draft is keyed by message id, so opening a different message reseeds the text. The same
    // MutableState is passed to editScheduledMessage.
    editing?.let { scheduled ->
        val draft = remember(scheduled.id) { mutableStateOf(scheduled.text) }
        var text by draft
        AppAlertDialog(
            { editing = null },
            title = {
                Text(
                    stringResource(
                        if (scheduled.isPhoto) R.string.compose_edit_caption
                        else R.string.compose_edit_scheduled,
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    enabled = text.isNotBlank() || scheduled.isPhoto,
                    onClick = {
                        editing = null
                        scope.launch {
                            // Once the edit finishes, the invalidation notice is set only when the
                            // helper has left no notice of its own, so a message from the helper
                            // takes precedence.
                            editScheduledMessage(context, scheduled, draft, notice)
                            if (status == null) status = context.getString(R.string.compose_edit_invalidates)
                        }
                    },
                ) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = {
                TextButton(onClick = { editing = null }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(4000) },
                    maxLines = 6,
                )
            },
        )
    }
}
