/*
 * Builds the long-press action sheet for one chat message, its delete confirmation dialog and the
 * info block that lists the message's progress times. MessageActionsSheet reads the ChatEntry and
 * asks SignalMessaging which optional actions apply (edit, pin, report, block, delete for
 * everyone). It draws each action as a SheetRow, with SheetDivider hairlines inside a group and
 * SheetGroupGap bands between groups. Two state objects are shared by all rows: busy, which
 * disables every row while a reaction is being sent, and error, which the reaction, pin, report
 * and delete paths are given and which shows at the bottom of the panel. Rows that finish an
 * action call onClose, while rows that open a nested dialog keep the sheet up until that dialog
 * reports back.
 */
package com.renvotro.midnightmessenger.signal

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.CherAmiColors
import com.renvotro.midnightmessenger.ui.ProtectDialogWindow
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import com.renvotro.midnightmessenger.ui.rememberAppHaptic
import kotlinx.coroutines.launch

/**
 * The actions [ModalBottomSheet] for a message: a preview of its text, the quick reactions, then the
 * reply / copy / forward / info rows, the edit / remind / pin / keep group, the report group and delete,
 * each shown only where it applies.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageActionsSheet(
    entry: ChatEntry,
    onReply: (() -> Unit)?,
    onEdit: (() -> Unit)?,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val ink = CherAmi.colors
    // The state objects themselves are kept, not only the delegated vars, so the suspend helpers
    // launched below can write error and busy after the click handler has returned; the vars read
    // and write the same state.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // A letter that hasn't been opened yet is still sealed.
    val sealed = entry.sealedUntil?.takeIf { !entry.letterOpened } != null
    val theme = rememberAppHaptic()
    // The secure policy is applied to the sheet's own window through ModalBottomSheetProperties,
    // since the sheet opens a window separate from the screen behind it.
    val chrome = appSecurePolicy()
    // Opens fully expanded, skipping the half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The container is transparent because the content draws its own surfaces: the preview bubble,
    // the reactions card and the rounded action panel. The scrim dims what is behind by 40%.
    ModalBottomSheet(
        onDismissRequest = onClose, sheetState = sheetState, containerColor = Color.Transparent, scrimColor = Color.Black.copy(alpha = 0.4f),
        properties = ModalBottomSheetProperties(securePolicy = chrome),
    ) {
        ProtectDialogWindow()
        // The whole content scrolls, because an opened report form or info block can push the rows
        // past the screen height.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            // The message text; view-once and still-sealed messages show none.
            val msg = entry.text ?: entry.caption
            if (!msg.isNullOrBlank() && !entry.isViewOnce && !sealed) {
                Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    contentAlignment = if (entry.outgoing) Alignment.CenterEnd else Alignment.CenterStart) {
                    Surface(
                        modifier = Modifier.widthIn(max = 300.dp),
                        shape = RoundedCornerShape(18.dp),
                        color = if (entry.outgoing) ink.primary else ink.surface,
                    ) {
                        Text(
                            text = msg,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            color = if (entry.outgoing) ink.onPrimary else ink.text,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 6,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
            // Quick reactions plus the emoji packs unlocked at the current founding tier.
            val tier by SignalMessaging.foundingTier.collectAsState()
            // The base set always comes first, then the second element of every pack whose key is
            // at or below the tier, in the map's order. For example, with pack keys 10, 50 and 100
            // and tier 50, the packs for 10 and 50 are offered and 100 is not.
            val packs = listOf(ChatPayload.BASE_REACTIONS) + ChatPayload.EMOJI_PACKS.filterKeys { it <= tier }.values.map { it.second }
            Surface(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                shape = RoundedCornerShape(24.dp),
                color = ink.surface,
            ) {
                Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                    // busy is set before the coroutine starts, so every row is disabled from the
                    // tap on; both state objects go to reactAndClose, which receives onClose too.
                    ReactionQuickRow(entry, packs, busy) { emoji ->
                        busy = true
                        theme(AppHaptic.SELECT)
                        scope.launch { reactAndClose(ctx, entry, emoji, errorState, busyState, onClose) }
                    }
                    // The note about locked packs shows only below tier 100; from 100 up it is
                    // hidden.
                    if (tier < 100) {
                        Text(
                            "🔒 " + stringResource(R.string.chat_react_more_packs),
                            Modifier.padding(4.dp),
                            color = ink.muted,
                            fontSize = AppType.labelMedium,
                        )
                    }
                }
            }
            // Actions in display order: reply first…
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                color = ink.surface,
            ) {
                // navigationBarsPadding keeps the last rows above the system navigation bar.
                Column(Modifier.navigationBarsPadding().padding(top = 8.dp, bottom = 16.dp)) {
            // A hairline goes between rows, except above the first row of a group.
            var first = true
            @Composable
            fun Sep() {
                // first is a plain local var, not Compose state, so it starts at true on every
                // recomposition and only tracks the order in which rows are emitted in this pass.
                // Each row must call Sep just before its SheetRow; setting first back to true
                // after a gap drops the divider above the next row.
                if (!first) SheetDivider(ink)
                first = false
            }
            // Reply is hidden when no handler is given and for view-once messages.
            if (onReply != null && !entry.isViewOnce) {
                Sep()
                SheetRow(ink, busy, stringResource(R.string.chat_actions_reply)) {
                    // The reply handler runs before the sheet is closed.
                    onReply(); onClose()
                }
            }
            // …then copy, forward and message info.
            val copyText = entry.text?.takeIf {
                it.isNotBlank() && entry.isMessage && !entry.isViewOnce && !sealed &&
                    entry.sticker == null && entry.poll == null && entry.payment == null
            }
            if (copyText != null) {
                Sep()
                // The string is resolved here because stringResource can only run in composition,
                // not inside the click lambda; it serves as both the clip label and the toast
                // text.
                val copied = stringResource(R.string.action_copied)
                SheetRow(ink, busy, stringResource(R.string.action_copy)) {
                    // If the clipboard service is unavailable the safe call skips the copy, but
                    // the toast still shows and the sheet still closes.
                    val clip = ctx.getSystemService(ClipboardManager::class.java)
                    clip?.setPrimaryClip(ClipData.newPlainText(copied, copyText))
                    Toast.makeText(ctx, copied, Toast.LENGTH_SHORT).show()
                    onClose()
                }
            }
            if (ForwardRules.canForward(entry)) {
                var forwardOpen by remember { mutableStateOf(false) }
                Sep()
                SheetRow(ink, busy, stringResource(R.string.chat_actions_forward)) { forwardOpen = true }
                if (forwardOpen) {
                    // The sheet closes only when the forward was sent; a cancelled dialog returns
                    // to the still-open sheet.
                    ForwardDialog(entry) { sent ->
                        forwardOpen = false
                        if (sent) onClose()
                    }
                }
            }
            // Info toggles the block in place instead of closing the sheet, and the row's label
            // switches between show and hide.
            var showSigInfo by remember { mutableStateOf(false) }
            Sep()
            SheetRow(ink, busy, stringResource(if (showSigInfo) R.string.chat_actions_hide_info else R.string.chat_actions_info)) {
                showSigInfo = !showSigInfo
            }
            if (showSigInfo) {
                Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) {
                    com.renvotro.midnightmessenger.signal.MessageInfo(entry)
                }
            }
            // …then edit / remind / pin / keep after a group gap, the report group, and delete last.
            val ownEdit = if (onEdit != null) remember(entry) { SignalMessaging.canEdit(entry) } else false
            val mePin = remember(entry) { SignalMessaging.canPin(entry) }
            // The gap opens the group only if at least one of its rows will show, and first is
            // reset so that group's first row gets no divider.
            if (ownEdit || entry.isMessage || mePin) {
                SheetGroupGap(ink)
                first = true
            }
            if (ownEdit) {
                Sep()
                SheetRow(ink, busy, stringResource(R.string.action_edit)) { onEdit?.invoke(); onClose() }
            }
            if (entry.isMessage) {
                var remindOpen by remember { mutableStateOf(false) }
                Sep()
                SheetRow(ink, busy, stringResource(R.string.chat_actions_remind)) { remindOpen = true }
                if (remindOpen) {
                    RemindMeDialog(
                        onClose = { remindOpen = false },
                        onPick = { at ->
                            remindOpen = false
                            if (remindAbout(ctx, entry.groupId ?: entry.peerAccountId, entry.groupId != null, entry.reminderRef(), at)) {
                                onClose()
                            }
                        },
                    )
                }
            }
            if (mePin) {
                // Pin reads "Unpin message" when this message is the group's pinned one.
                val groupIdPin = entry.groupId
                // The pinned message is matched to this one by timestamp, sender and direction.
                // Unlike canPin it is not remembered, so it is read again on every recomposition.
                val pinned = groupIdPin != null && SignalMessaging.pinnedMessage(groupIdPin)
                    ?.let { it.at == entry.at && it.fromAccountId == entry.fromAccountId && it.outgoing == entry.outgoing } == true
                Sep()
                SheetRow(ink, busy, stringResource(if (pinned) R.string.chat_actions_unpin_message else R.string.chat_actions_pin_everyone)) {
                    // pinned tells the helper whether this tap pins or unpins; failures go to the
                    // shared error line.
                    scope.launch { pinAndClose(ctx, entry, pinned, errorState, onClose) }
                }
            }
            if (entry.isMessage) {
                // Keep — saves a copy of the message as a keepsake, or says why it can't be kept.
                var keepNote by remember { mutableStateOf<String?>(null) }
                Sep()
                SheetRow(ink, busy, stringResource(R.string.keep_action)) {
                    // Media counts as any of attachment, image, sticker or poll; a message is
                    // timed when it has an expiry or a read timer above zero; the seal time is
                    // passed only while the letter is unopened.
                    val check = Keepsakes.canKeep(
                        entry.text,
                        entry.isMessage,
                        entry.attachment != null || entry.imageJpeg != null || entry.sticker != null || entry.poll != null,
                        entry.expiresAt != null || entry.readTimer > 0,
                        entry.isViewOnce,
                        entry.sealedUntil?.takeIf { !entry.letterOpened },
                        System.currentTimeMillis(),
                    )
                    if (check != Keepsakes.Check.OK) {
                        // A refusal is mapped to a string resource and shown under the row, and
                        // the sheet stays open.
                        keepNote = ctx.getString(keepRefusal(check))
                        return@SheetRow
                    }
                    // The chat key is "g:" plus the group id for groups and "p:" plus the peer id
                    // otherwise; group "abc" gives "g:abc".
                    val chatKey = entry.groupId?.let { "g:$it" } ?: "p:${entry.peerAccountId}"
                    // The chat name is the group's name, or else the contact's display name, or
                    // else "@" plus the username; it is null when none is known.
                    val chatName = entry.groupId?.let { SignalMessaging.group(it)?.name }
                        ?: SignalMessaging.contact(entry.peerAccountId)?.let { it.displayName ?: it.username?.let { u -> "@$u" } }
                    // Outgoing messages use the literal author "me" and an empty name. Incoming
                    // ones use the sender id, falling back to the peer id, and an empty name when
                    // the contact is unknown.
                    val author = if (entry.outgoing) "me" else entry.fromAccountId ?: entry.peerAccountId
                    val authorName = if (entry.outgoing) "" else
                        SignalMessaging.contact(author)?.let { it.displayName ?: it.username?.let { u -> "@$u" } } ?: ""
                    // The string that keep returns replaces the note under the row; keeping never
                    // closes the sheet.
                    scope.launch {
                        keepNote = Keepsakes.keep(ctx, chatKey, chatName, author, authorName, entry)
                    }
                }
                keepNote?.let {
                    Text(
                        it,
                        Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = ink.muted,
                        fontSize = AppType.bodySmall,
                    )
                }
            }
            // canReport is remembered per entry, while canBlockOrReport below is asked again on
            // each recomposition.
            val canReportIt = remember(entry) { SignalMessaging.canReport(entry) }
            // Only incoming regular messages have a target: the sender, or the peer when no sender
            // is set.
            val reportTarget = if (!entry.outgoing && entry.isMessage) entry.fromAccountId ?: entry.peerAccountId else null
            val canBlock = reportTarget != null && SignalMessaging.canBlockOrReport(reportTarget)
            if (canReportIt || canBlock) {
                SheetGroupGap(ink)
                first = true
            }
            if (canReportIt) {
                var reportOpen by remember { mutableStateOf(false) }
                val reportReasonState = remember { mutableStateOf("") }
                var reportReason by reportReasonState
                Sep()
                // Once opened, the Report row is replaced in place by the reason field, the notice
                // and a send row.
                if (!reportOpen) {
                    SheetRow(ink, busy, stringResource(R.string.chat_actions_report_moderators)) { reportOpen = true }
                } else {
                    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        OutlinedTextField(
                            value = reportReason,
                            onValueChange = { reportReason = it.take(280) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Reason") },
                            maxLines = 3,
                        )
                        Text(
                            "Reports are read only by the ExampleChat team and moderators it designates. They're kept until resolved, then deleted within 90 days (up to 1 year only if the law requires it or to stop repeated abuse).",
                            color = ink.muted,
                            fontSize = AppType.labelMedium,
                        )
                        SheetRow(ink, busy, stringResource(R.string.chat_actions_report_send), color = ink.primary) {
                            // The reason is passed as its state object, so the helper reads the
                            // text as it stands when the coroutine runs.
                            scope.launch { reportAndClose(ctx, entry, reportReasonState, errorState, onClose) }
                        }
                    }
                }
            }
            // The explicit null check lets reportTarget be used as non-null inside the block,
            // since the compiler cannot infer that from canBlock.
            if (canBlock && reportTarget != null) {
                var safetyOpen by remember { mutableStateOf(false) }
                Sep()
                SheetRow(ink, busy, stringResource(R.string.chat_actions_report_team), color = ink.error) {
                    safetyOpen = true
                }
                if (safetyOpen) {
                    // The dialog's callback takes no result, so the sheet closes whenever the
                    // dialog ends.
                    SafetyReportDialog(reportTarget, entry.groupId) {
                        safetyOpen = false
                        onClose()
                    }
                }
            }
            // Delete always gets its own gap and no Sep call, so it sits alone as the last group.
            if (entry.isMessage) {
                var deleteOpen by remember { mutableStateOf(false) }
                SheetGroupGap(ink)
                SheetRow(ink, busy, stringResource(R.string.action_delete), color = ink.error) { deleteOpen = true }
                if (deleteOpen) {
                    // A finished delete closes the sheet. Errors go to the shared error line while
                    // the dialog stays up for another try.
                    DeleteMessageDialog(
                        entry,
                        onDone = { done ->
                            deleteOpen = false
                            if (done) onClose()
                        },
                        onError = { error = it },
                    )
                }
            }
            // The last error from any action shows at the bottom of the panel until the sheet
            // closes.
            error?.let {
                Text(
                    it,
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = ink.error,
                    fontSize = AppType.bodySmall,
                )
            }
            Spacer(Modifier.height(4.dp))
                }
            }
        }
    }
}

/** A hairline divider, inset 16dp, between two action rows. */
@Composable
private fun SheetDivider(ink: CherAmiColors) {
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = ink.hairline)
}

/** An 8dp band in the background colour that separates action groups. */
@Composable
private fun SheetGroupGap(ink: CherAmiColors) {
    Box(Modifier.fillMaxWidth().height(8.dp).background(ink.background))
}

/** A full-width action row; [color] overrides the label colour (e.g. a destructive red), and it is disabled while [busy]. */
@Composable
private fun SheetRow(
    ink: CherAmiColors,
    busy: Boolean,
    label: String,
    color: Color = ink.text,
    enabled: Boolean = !busy,
    onClick: () -> Unit,
) {
    Box(
        Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            label,
            color = color,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * Confirms a delete: "delete for me", plus "delete for everyone" (or "remove post" for someone else's
 * message) where that is allowed. [onDone] gets true once a delete went through, false when dismissed.
 */
@Composable
private fun DeleteMessageDialog(entry: ChatEntry, onDone: (Boolean) -> Unit, onError: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Whether "for everyone" is offered is decided once per entry, and it also picks the
    // explanatory note below.
    val forEveryone = remember(entry) { SignalMessaging.canDeleteForEveryone(entry) }
    var working by remember { mutableStateOf(false) }
    val ink = CherAmi.colors
    // The only confirm button is a close button; both it and an outside dismiss report false, so
    // the sheet stays open.
    AppAlertDialog(
        onDismissRequest = { onDone(false) },
        confirmButton = {
            TextButton(onClick = { onDone(false) }) { Text(stringResource(R.string.msg_menu_delete_close)) }
        },
        title = { Text(stringResource(R.string.action_delete)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(
                        if (forEveryone) R.string.msg_menu_delete_everyone_note
                        else R.string.msg_menu_delete_me_note
                    ),
                    color = ink.muted,
                )
                // working disables both buttons while a request runs. It is reset only on failure,
                // because success ends the dialog through onDone(true).
                TextButton(
                    onClick = {
                        working = true
                        scope.launch {
                            try {
                                // deleteForMe reports failure as false, which gets a generic
                                // message; a thrown exception passes its own message on, or the
                                // same fallback when it has none.
                                if (SignalMessaging.deleteForMe(ctx, entry)) {
                                    onDone(true)
                                } else {
                                    working = false
                                    onError("delete failed")
                                }
                            } catch (e: Exception) {
                                working = false
                                onError(e.message ?: "delete failed")
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = !working,
                ) { Text(stringResource(R.string.chat_actions_delete_me), Modifier.fillMaxWidth(), color = ink.error) }
                if (forEveryone) {
                    TextButton(
                        onClick = {
                            working = true
                            scope.launch {
                                try {
                                    val mt = SignalMessaging.deleteForEveryone(ctx, entry)
                                    // A null result is success. Otherwise it holds the failure: the
                                    // buttons re-enable, the dialog stays open, and the text goes
                                    // to the sheet's error line.
                                    if (mt != null) {
                                        working = false
                                        onError(mt)
                                    } else {
                                        onDone(true)
                                    }
                                } catch (e: Exception) {
                                    working = false
                                    onError(e.message ?: "delete failed")
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !working,
                    ) {
                        Text(
                            stringResource(if (entry.outgoing) R.string.chat_actions_delete_everyone else R.string.chat_actions_remove_post),
                            Modifier.fillMaxWidth(),
                            color = ink.error,
                        )
                    }
                }
            }
        },
    )
}

/**
 * The message's progress lines (sent, delivered, read) with their times, as [MessageInfoTimes]
 * picks them for this chat; a time not recorded reads as waiting.
 */
@Composable
fun MessageInfo(entry: ChatEntry) {
    val context = LocalContext.current
    // The lines are computed once per entry. A chat whose peer is the current account counts as
    // note to self, and the send time comes from entry.at.
    val lines = remember(entry) {
        MessageInfoTimes.lines(
            outgoing = entry.outgoing,
            group = entry.groupId != null,
            noteToSelf = entry.peerAccountId == SignalMessaging.myAccountId(),
            sentAt = entry.at,
            delivered = entry.delivered,
            deliveredAt = entry.deliveredAt,
            read = entry.read,
            readAt = entry.readAt,
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Incoming messages have no progress lines; they show when they arrived.
        if (lines.isEmpty()) {
            Text(
                stringResource(R.string.sigb_info_received, MessageInfoTimes.format(context, entry.receivedAt ?: entry.at)),
                fontSize = AppType.labelMedium,
            )
        }
        lines.forEach { line ->
            val label = stringResource(
                when (line.step) {
                    MessageInfoTimes.Step.SENT -> R.string.sigb_info_sent
                    MessageInfoTimes.Step.DELIVERED -> R.string.sigb_info_delivered
                    MessageInfoTimes.Step.READ -> R.string.sigb_info_read
                },
                line.at?.let { MessageInfoTimes.format(context, it) } ?: stringResource(R.string.chat_info_waiting),
            )
            Text(label, fontSize = AppType.labelMedium)
        }
    }
}
