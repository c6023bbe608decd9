/*
 * Composes and shares an update in a full-screen dialog, either a text card or up to ten photos
 * and videos. UpdateComposer holds the dialog's own state: the error note, the preparing flag,
 * whether the camera shows, the item open in the editor and the share settings. It picks
 * StoryTextCard, CameraStage or StoryPicks from the draft's mode and the camera flag. Gallery
 * picks go to UpdateMediaPickJob, and camera captures go to addItems. Every piece reads and writes
 * the one UpdateDraft object. Share runs `UpdateComposer$post`, which checks video lengths, builds
 * an UpdatePoster.Payload, saves the share choice, hands the payload on, clears the draft and
 * closes.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Stories
import com.renvotro.midnightmessenger.signalpilot.StoryAudience
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The longest video a story takes; longer ones are trimmed in the editor first. */
private const val STORY_VIDEO_MS = Stories.MAX_VIDEO_MS

/** How many photos and videos one update takes. */
private const val STORY_MAX_ITEMS = 10

/**
 * The full-screen composer for a new update: a photo or video from the camera or the gallery
 * (several at once, each with a caption and the editor), or a text card on a gradient. Under it,
 * who sees it and for how long, then Share, which hands the update to [UpdatePoster]. The draft
 * lives in [UpdateDraft], so closing keeps it. [onOpenMine] shows your posted updates when there
 * are any ([myStoryCount]).
 */
@Composable
fun UpdateComposer(onDismiss: () -> Unit, myStoryCount: Int, onOpenMine: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is not remembered state. Every read below goes to the same UpdateDraft object, so text,
    // items, mode and selection outlive this composition.
    val draft = UpdateDraft
    val synthetic = LocalSyntheticPreview.current
    // Holds one note shown under the stage. Only a successful share sets it back to null in this
    // code.
    val error = remember { mutableStateOf<String?>(null) }
    // The pick job receives this flag. While it is true, canShare is false and Share is disabled.
    val preparing = remember { mutableStateOf(false) }
    // The camera shows until something is picked or captured.
    val camera = remember { mutableStateOf(draft.items.isEmpty()) }
    // The DraftItem whose editor dialog is open, or null when no editor shows. StoryPicks' edit
    // button sets it; done or back in the editor clears it.
    var editing by remember { mutableStateOf<DraftItem?>(null) }
    // Built once per composition because remember has no key. It starts with the contacts
    // audience, empty except and only sets, the default hours, the contact list and the ids of
    // blocked contacts, so the contact list is read only when the dialog first composes.
    val share = remember {
        ShareSettings(
            StoryAudience.CONTACTS, emptySet(), emptySet(), Stories.DEFAULT_HOURS,
            SignalMessaging.contactList(), SignalMessaging.contactList()
                .filter { SignalMessaging.isBlocked(it.accountId) }.map { it.accountId }.toSet(),
            synthetic,
        )
    }
    // A cancelled pick yields an empty list and does nothing. A real pick runs on the
    // composition's scope, so leaving the dialog cancels a pick still being prepared.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) scope.launch { UpdateMediaPickJob(uris, context, preparing, error, draft, camera) }
    }
    val textMode = draft.mode == ComposeMode.TEXT
    // A text card needs non-blank text and media mode needs at least one item. Neither may share
    // while media is being prepared.
    val canShare = !preparing.value && if (textMode) draft.text.isNotBlank() else draft.items.isNotEmpty()

    // usePlatformDefaultWidth = false lets the dialog span the whole screen instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(securePolicy = appSecurePolicy(true), usePlatformDefaultWidth = false),
    ) {
        // systemBarsPadding keeps the top row and the Share button clear of the status and
        // navigation bars.
        Column(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss, content = ComposableSingletonsUpdateComposerUiKt.`lambda$-1039122359`)
                // There is one chip per ComposeMode. Choosing a media mode while there are no
                // items turns the camera back on, since StoryPicks draws nothing for an empty
                // list.
                ComposeMode.entries.forEach { m ->
                    FilterChip(
                        selected = draft.mode == m,
                        onClick = { draft.mode = m; if (m != ComposeMode.TEXT && draft.items.isEmpty()) camera.value = true },
                        label = { Text(stringResource(m.labelRes)) },
                        modifier = Modifier.padding(horizontal = 2.dp),
                    )
                }
                // This button appears only when at least one posted update exists.
                if (myStoryCount > 0) TextButton(onClick = onOpenMine) { Text(stringResource(R.string.upd_view_yours), color = Color.White) }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Text mode is checked before the camera flag. The camera can stay true while the
                // text card shows, and it reappears on switching back to a media mode.
                when {
                    textMode -> StoryTextCard(draft)
                    // CameraStage gets the gallery opener, a callback that passes one captured
                    // media to addItems as a one-item list, and a callback that puts its error
                    // text into the note.
                    camera.value -> CameraStage(
                        draft.mode, false,
                        { `UpdateComposer$openGallery`(picker, draft) },
                        { media -> addItems(draft, context, error, camera, listOf(media)) },
                        { error.value = it },
                        null,
                        true,
                    )
                    else -> StoryPicks(draft, camera, onEdit = { editing = it })
                }
            }
            // The note is drawn in light red between the stage and the share choices.
            error.value?.let { Text(it, color = Color(0xFFFF8A80), modifier = Modifier.padding(horizontal = 16.dp)) }
            StoryShareChoices(share)
            // Enabled mirrors canShare, and post checks canShare again before doing anything.
            Button(
                onClick = { `UpdateComposer$post`(canShare, share, context, scope, draft, textMode, synthetic, onDismiss, error) },
                enabled = canShare,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            ) { Text(stringResource(R.string.sigb_story_share)) }
        }
        // The editor always opens on item.media, the media as first added. Done finds the item
        // again by key, not by index, replaces it with a copy holding the edit and keeps its
        // caption. If that key is no longer in the list, the edit is dropped.
        editing?.let { item ->
            MediaEditorDialog(
                item.media, STORY_VIDEO_MS,
                onDone = { edited ->
                    val at = draft.items.indexOfFirst { it.key == item.key }
                    if (at >= 0) draft.items[at] = item.copy(edited = edited)
                    editing = null
                },
                onBack = { editing = null },
            )
        }
    }
}

/** The text card: typed straight onto its gradient, with the gradient, colour and motion choices. */
@Composable
private fun StoryTextCard(draft: UpdateDraft) {
    // The index is clamped, so an out-of-range value falls back to an end of the list. With six
    // gradients, -1 gives 0 and 9 gives 5.
    val (top, bottom) = STORY_GRADIENTS[draft.gradient.coerceIn(0, STORY_GRADIENTS.lastIndex)]
    Column(Modifier.fillMaxSize()) {
        Box(
            Modifier.weight(1f).fillMaxWidth().background(storyBackground(top, bottom, draft.drift)),
            contentAlignment = Alignment.Center,
        ) {
            // Each change is cut to Stories.MAX_TEXT characters, so pasted text beyond that limit
            // is lost. The cursor uses the same colour as the text so it shows on every gradient.
            BasicTextField(
                value = draft.text,
                onValueChange = { draft.text = it.take(Stories.MAX_TEXT) },
                textStyle = TextStyle(
                    color = storyTextColor(draft.textColor),
                    fontSize = 28.sp,
                    textAlign = TextAlign.Center,
                    fontFamily = fontFamily(draft.font),
                ),
                cursorBrush = SolidColor(storyTextColor(draft.textColor)),
                modifier = Modifier.fillMaxWidth().padding(24.dp),
            )
        }
        // One scrolling row holds the gradient swatches (each sets its index), the text colour
        // dots (each sets its hex value) and a chip that toggles drift, which storyBackground uses
        // for the card above.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            STORY_GRADIENTS.forEachIndexed { i, (a, b) ->
                Box(
                    Modifier.size(32.dp).clip(CircleShape).background(storyBrush(a, b))
                        .clickable { draft.gradient = i },
                )
            }
            STORY_TEXT_COLORS.forEach { hex ->
                Box(Modifier.size(24.dp).clip(CircleShape).background(storyTextColor(hex)).clickable { draft.textColor = hex })
            }
            FilterChip(selected = draft.drift, onClick = { draft.drift = !draft.drift }, label = { Text("≈") })
        }
    }
}

/** The picked photos and videos: the selected one large with its caption, the rest as a strip. */
@Composable
private fun StoryPicks(draft: UpdateDraft, camera: MutableState<Boolean>, onEdit: (DraftItem) -> Unit) {
    // If draft.selected is out of range, the first item is shown instead. With no items, nothing
    // is drawn.
    val selected = draft.items.getOrNull(draft.selected) ?: draft.items.firstOrNull() ?: return
    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Images preview from their full bytes and videos from thumbnailJpeg. A video without a
        // thumbnail leaves preview null, and only the grey box shows.
        val preview = rememberDecodedBitmap(
            if (selected.media.mime.startsWith("image/")) selected.media.bytes else selected.media.thumbnailJpeg, 1080,
        )
        Box(Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.DarkGray)) {
            preview?.let {
                Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
        // Each edit finds the item by key and replaces it with a copy whose caption is capped at
        // Stories.MAX_CAPTION characters.
        OutlinedTextField(
            value = selected.caption,
            onValueChange = { text ->
                val at = draft.items.indexOfFirst { it.key == selected.key }
                if (at >= 0) draft.items[at] = selected.copy(caption = text.take(Stories.MAX_CAPTION))
            },
            placeholder = ComposableSingletonsUpdateComposerUiKt.`lambda$657963894`,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Edit hands the selected item up through onEdit, which opens the editor dialog in
            // UpdateComposer. The next button turns the camera back on to add more items.
            OutlinedButton(onClick = { onEdit(selected) }, content = ComposableSingletonsUpdateComposerUiKt.`lambda$-192968017`)
            TextButton(onClick = { camera.value = true }, content = ComposableSingletonsUpdateComposerUiKt.`lambda$141678271`)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each thumbnail prefers thumbnailJpeg, then an image's own bytes. A video with no
                // thumbnail gets a plain grey tile. Tapping a tile selects that index.
                draft.items.forEachIndexed { i, item ->
                    val thumb = rememberDecodedBitmap(item.media.thumbnailJpeg ?: item.media.bytes.takeIf { item.media.mime.startsWith("image/") }, 160)
                    Box(
                        Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(Color.Gray)
                            .clickable { draft.selected = i },
                    ) {
                        thumb?.let { Image(it.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
                    }
                }
            }
        }
    }
}

/** Who sees the update and for how long; "except" and "only" pick contacts from a list. */
@Composable
private fun StoryShareChoices(share: ShareSettings) {
    // The query is local to this composable and is kept across audience changes. It filters by
    // display name, then username, trimmed and ignoring case, so " ann " matches "Joanna".
    var query by remember { mutableStateOf("") }
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            StoryAudience.entries.forEach { a ->
                FilterChip(selected = share.audience == a, onClick = { share.audience = a }, label = { Text(a.label) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Stories.LIFETIME_HOURS.forEach { h ->
                FilterChip(selected = share.hours == h, onClick = { share.hours = h }, label = { Text(updHoursLabel(h)) })
            }
        }
        // The search and contact list appear only for the except and only audiences.
        if (share.audience != StoryAudience.CONTACTS) {
            OutlinedTextField(
                value = query, onValueChange = { query = it }, singleLine = true,
                placeholder = ComposableSingletonsUpdateComposerUiKt.`lambda$-1520012338`,
                modifier = Modifier.fillMaxWidth(),
            )
            // The except and only audiences each keep their own set. Switching between them shows
            // that audience's earlier picks.
            val picked = if (share.audience == StoryAudience.EXCEPT) share.except else share.only
            LazyColumn(Modifier.heightIn(max = 160.dp)) {
                // A contact with no display name and no username matches only a blank query,
                // because "" contains no non-empty text. Rows are keyed by account id.
                items(share.contacts.filter { c ->
                    query.isBlank() || (c.displayName ?: c.username ?: "").contains(query.trim(), ignoreCase = true)
                }, key = { it.accountId }) { c ->
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // A tap toggles membership and writes the new set back to the field it
                            // was read from.
                            val next = if (c.accountId in picked) picked - c.accountId else picked + c.accountId
                            if (share.audience == StoryAudience.EXCEPT) share.except = next else share.only = next
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With onCheckedChange null, the checkbox only shows state and the row's
                        // click does the toggling.
                        Checkbox(checked = c.accountId in picked, onCheckedChange = null)
                        Text(c.displayName ?: c.username ?: c.accountId, color = Color.White)
                    }
                }
            }
        }
    }
}

/** Opens the system picker for photos and videos to add to the draft. */
internal fun `UpdateComposer$openGallery`(
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmWildcard Uri>>,
    draft: UpdateDraft,
) {
    // Gallery picks are media, so a text card in progress gives way to them.
    if (draft.mode == ComposeMode.TEXT) draft.mode = ComposeMode.PHOTO
    // The ImageAndVideo filter lets the system picker offer both photos and videos.
    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
}

/** A video longer than a story takes must go through the editor's trim first. */
internal fun `UpdateComposer$needsTrim`(item: DraftItem): Boolean =
    item.isVideo && (item.media.durationMs ?: 0L) > STORY_VIDEO_MS

/**
 * Shares the draft: a text card, or each picked item with its caption, to the chosen audience for
 * the chosen hours; the choice is saved for next time, the draft cleared and the composer closed.
 * Videos still too long stop it with a note.
 */
internal fun `UpdateComposer$post`(
    canShare: Boolean,
    share: ShareSettings,
    context: Context,
    scope: CoroutineScope,
    draft: UpdateDraft,
    textMode: Boolean,
    synthetic: Boolean,
    onClose: () -> Unit,
    errorState: MutableState<String?>,
) {
    // This repeats the button's enabled check, so a stale click still does nothing.
    if (!canShare) return
    // Text mode ignores the items, so their lengths are not checked. A video whose duration is
    // unknown counts as 0 ms and never needs a trim.
    if (!textMode && draft.items.any { `UpdateComposer$needsTrim`(it) }) {
        errorState.value = context.getString(R.string.sigb_story_trim_first)
        return
    }
    // The clamp is the same one StoryTextCard uses, so the posted gradient matches the one
    // previewed.
    val (top, bottom) = STORY_GRADIENTS[draft.gradient.coerceIn(0, STORY_GRADIENTS.lastIndex)]
    // Text mode sends a card and no items, and media mode sends items and no card. Captions are
    // trimmed and blanks become null. Drift becomes Stories.DRIFT or null.
    val payload = UpdatePoster.Payload(
        audience = share.audience,
        viewers = share.viewers,
        hours = share.hours,
        text = if (textMode) UpdatePoster.TextCard(
            draft.text.trim(), draft.font, top, bottom, draft.textColor, if (draft.drift) Stories.DRIFT else null,
        ) else null,
        items = if (textMode) emptyList() else draft.items.map { UpdatePoster.Item(it.media, it.caption.trim().ifEmpty { null }) },
        synthetic = synthetic,
    )
    // Steps run in order: save the share choice, hand the payload on, then clear the draft. The
    // items were copied into a new list by map, so clearing the draft leaves the payload intact.
    share.persist(context, scope)
    UpdatePoster.share(context, payload)
    draft.clear()
    errorState.value = null
    onClose()
}

/**
 * Adds newly picked or captured media to the draft, up to the story limit, selects the first new
 * one and leaves the camera. Past the limit the rest are dropped with a note.
 */
internal fun addItems(
    draft: UpdateDraft,
    context: Context,
    errorState: MutableState<String?>,
    camera: MutableState<Boolean>,
    added: List<PreparedMedia>,
) {
    // With nothing added, the draft, the note and the camera are left as they are.
    if (added.isEmpty()) return
    // Room is never negative. For example, 8 items plus 5 picks gives room 2: two are added, three
    // are dropped with the note, and selection moves to index 8.
    val room = (STORY_MAX_ITEMS - draft.items.size).coerceAtLeast(0)
    val first = draft.items.size
    added.take(room).forEach { media ->
        draft.items.add(DraftItem(UUID.randomUUID().toString(), media, null, ""))
    }
    if (added.size > room) errorState.value = context.getString(R.string.sigb_story_too_many, STORY_MAX_ITEMS)
    // When the draft is already full, nothing is added and selection, mode and camera stay as they
    // were; only the note changes.
    if (room > 0) {
        draft.selected = first
        if (draft.mode == ComposeMode.TEXT) draft.mode = ComposeMode.PHOTO
        camera.value = false
    }
}
