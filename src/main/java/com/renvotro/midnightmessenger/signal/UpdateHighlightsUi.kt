/*
 * Draws story and profile-highlight tiles and the dialogs for pinning a story to the profile and
 * managing pinned highlights. Highlights are turned into StoryItem values with asStory, so one
 * preview composable and the viewer serve both stories and highlights. A preview keeps its
 * thumbnail in state keyed by a cache key: it is seeded from UpdateThumbnails' cache and loaded
 * once per key from thumbnailBytes. That function tries the inline JPEG, then a caller-supplied
 * fetcher, then the attachment. The own-highlights section re-reads its list only when an integer
 * version changes, and that version is bumped after each change or removal finishes.
 */
package com.renvotro.midnightmessenger.signal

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Audience
import com.renvotro.midnightmessenger.signalpilot.ProfileHighlight
import com.renvotro.midnightmessenger.signalpilot.Stories
import com.renvotro.midnightmessenger.signalpilot.StoryItem
import com.renvotro.midnightmessenger.signalpilot.StoryAudience
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType

import kotlinx.coroutines.launch
import android.content.Context

/** Tile preview of a story: text stories render inline, attachments show a cached or loaded thumbnail. */
@Composable
fun UpdatePreview(story: StoryItem, modifier: Modifier, textSize: Int = 9,
    cacheKey: String = "s:${story.id}", bytesFor: (suspend () -> ByteArray?)? = null) {
    val context = LocalContext.current
    val synthetic = LocalSyntheticPreview.current   // synthetic previews never load a thumbnail
    val text = story.text
    // Text stories return here, before any thumbnail state or effect is created, so they never
    // trigger a load.
    if (text != null) {
        Box(modifier.background(storyBrush(story.background, story.background2)), contentAlignment = Alignment.Center) {
            // Line height is two sp above the font size, so the default size of 9 gives 11 sp
            // lines; long text is cut at five lines with an ellipsis.
            Text(text, fontSize = textSize.sp, lineHeight = (textSize + 2).sp, color = storyTextColor(story.textColor),
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, fontFamily = fontFamily(story.font),
                maxLines = 5, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(4.dp))
        }
        return
    }
    // Seeded from the cache during composition, so an already-cached thumbnail shows on the first
    // frame; keying on cacheKey gives a new key its own state.
    val thumb = remember(cacheKey) { mutableStateOf(UpdateThumbnails.cached(cacheKey)) }
    // The effect restarts whenever cacheKey changes and returns early when a thumbnail is already
    // present or the preview is synthetic.
    LaunchedEffect(cacheKey) {
        if (thumb.value != null || synthetic) return@LaunchedEffect
        // The MIME type is forced to JPEG when the story has inline JPEG bytes, because
        // thumbnailBytes prefers those bytes over any fetched or attachment bytes; the byte source
        // is passed as a lambda, not fetched here.
        thumb.value = UpdateThumbnails.load(context, cacheKey, if (story.jpeg != null) "image/jpeg" else story.mime,
            { thumbnailBytes(bytesFor, story, context) })
    }
    // This fixed background fills the tile behind the thumbnail or the placeholder.
    Box(modifier.background(Color(0xFF1F3A5F)), contentAlignment = Alignment.Center) {
        val bmp = thumb.value
        // Until a bitmap exists, a placeholder glyph is shown: a film icon for video MIME types, a
        // picture icon otherwise.
        if (bmp != null) Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(if (story.mime?.startsWith("video/") == true) "🎬" else "🖼️", fontSize = (textSize + 6).sp)
        // The play badge appears only over a loaded video thumbnail, never over the placeholder.
        if (story.mime?.startsWith("video/") == true && bmp != null) Text("▶",
            Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(50))
                .padding(horizontal = 6.dp), color = Color.White, fontSize = (textSize + 4).sp)
    }
}

@Composable
fun audienceLabel(audience: Audience): String = stringResource(audienceLabelRes(audience))

/**
 * The when has no else branch, so a new Audience value needs a string mapping here before this
 * compiles.
 */
fun audienceLabelRes(audience: Audience): Int = when (audience) {
    Audience.EVERYONE -> R.string.upd_audience_everyone_i_chat
    Audience.MUTUAL -> R.string.upd_audience_mutual
    Audience.CONTACTS -> R.string.upd_audience_contacts_only
    Audience.ONLY_ME -> R.string.upd_audience_only_me
}

/** Audience choices offered for a pinned highlight. */
private val HIGHLIGHT_AUDIENCES = listOf(Audience.EVERYONE, Audience.MUTUAL, Audience.CONTACTS)
/** A story shared with everyone keeps that audience; anything else defaults to contacts. */
fun defaultHighlightAudience(story: StoryItem) =
    if (story.audience == "everyone") Audience.EVERYONE else Audience.CONTACTS

/**
 * Lays out the allowed audiences as radio rows inside a selectable group, with the current choice
 * checked.
 */
@Composable
private fun HighlightAudiencePicker(selected: Audience, onPick: (Audience) -> Unit) =
    Column(Modifier.selectableGroup()) {
        // The whole row is the selectable target, with a radio-button role and a height of at
        // least 48 dp.
        for (a in HIGHLIGHT_AUDIENCES) Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .selectable(a == selected, role = Role.RadioButton) { onPick(a) },
            verticalAlignment = Alignment.CenterVertically) {
            // onClick is null so the button is not a second click target; the row's selectable
            // handles taps and is announced once.
            RadioButton(a == selected, onClick = null)
            Text(audienceLabel(a), Modifier.padding(start = 8.dp))
        }
    }

@Composable
fun AddToProfileDialog(story: StoryItem, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Dismissal is blocked while an add is in progress
    val busy = remember { mutableStateOf(false) }
    // Holds an error message shown under the picker; it is cleared each time Add is pressed.
    val err = remember { mutableStateOf<String?>(null) }
    // Remembered without a key, so the user's pick survives recompositions while the dialog is
    // open.
    val audience = remember { mutableStateOf(defaultHighlightAudience(story)) }
    // Read on every composition, not remembered; the same count drives the usage label and
    // disables Add once it reaches 12.
    val count = SignalMessaging.highlights().size
    AppAlertDialog(onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text(stringResource(R.string.upd_add_to_profile_title)) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.upd_add_to_profile_body), fontSize = AppType.bodySmall)
            // The note appears only when the story has an audience id other than the contacts id.
            if (story.audience != null && story.audience != StoryAudience.CONTACTS.id) Text(
                stringResource(R.string.upd_add_to_profile_list_note),
                fontSize = AppType.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            HighlightAudiencePicker(audience.value) { audience.value = it }
            Text(stringResource(R.string.upd_highlights_used, count,
                12), fontSize = AppType.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // While busy, text stories show a plain adding message; all other stories show the
            // encrypting message.
            if (busy.value) Text(
                stringResource(if (story.text != null) R.string.upd_adding
                               else R.string.upd_encrypting_for_profile),
                fontSize = AppType.bodySmall)
            err.value?.let { Text(it, fontSize = AppType.bodySmall, color = MaterialTheme.colorScheme.error) }
        } },
        confirmButton = { TextButton(enabled = !busy.value && count < 12,
            onClick = { busy.value = true; err.value = null; scope.launch {
                addToProfile(context, story, onDone, audience, busy, err)
            } }) { Text(stringResource(R.string.upd_add_to_profile_title)) } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy.value) {
            Text(stringResource(R.string.action_cancel)) } })
}

/** A row of highlight tiles for [author]; tapping one opens it in the story viewer. */
@Composable
fun HighlightsRow(author: String, highlights: List<ProfileHighlight>, onChanged: () -> Unit = {}) {
    // Nothing is drawn for an empty list or when no account id is available.
    if (highlights.isEmpty()) return
    val me = SignalMessaging.myAccountId() ?: return
    val shown = remember { mutableStateOf<Int?>(null) }
    // Keyed on author and highlights, so asStories[i] always matches highlights[i]; the index is
    // used both for the tile and as the viewer's start ring.
    val asStories = remember(author, highlights) { highlights.map { it.asStory(author) } }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.upd_highlights), Modifier.padding(horizontal = 20.dp),
            fontWeight = FontWeight.SemiBold)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            highlights.forEachIndexed { i, h ->
                val still = asStories[i]
                val rawText = h.text ?: h.caption
                val name = rawText ?: stringResource(
                    if (h.isVideo) R.string.upd_highlight_video else R.string.upd_highlight_photo)
                // The description numbers tiles from one, so the second of three tiles gets 2 and
                // 3.
                val desc = stringResource(R.string.upd_highlight_desc, i + 1, highlights.size, name)
                val openLabel = stringResource(R.string.upd_open_highlight)
                // The h: cache key uses the attachment id when there is one, else the highlight
                // id, and the prefix keeps it apart from the default s: keys for stories.
                UpdatePreview(still,
                    Modifier.size(width = 72.dp, height = 96.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(onClickLabel = openLabel) {
                            // Storing the tapped index is what opens the viewer below.
                            shown.value = i }
                        .semantics { contentDescription = desc },
                    cacheKey = "h:${h.attachment?.id ?: h.id}",
                    bytesFor = { SignalMessaging.highlightBytes(h) })
            }
        }
    }
    // The viewer stays composed while an index is stored.
    val start = shown.value
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each highlight becomes its own one-story ring, so the tile index is also the ring index.
    // bytesFor matches the viewed story's id against the highlight ids and returns null when none
    // match. Removal runs in this scope, then calls onChanged, and closing also calls onChanged.
    if (start != null) UpdateViewer(
        rings = asStories.map { Stories.Ring(author, listOf(it), false, false, 0) }, startRing = start, me = me,
        onChanged = onChanged, highlights = true,
        bytesFor = { still ->
            highlights.firstOrNull { it.id == still.id }?.let { SignalMessaging.highlightBytes(it) } },
        onRemoveHighlight = { id -> scope.launch { SignalMessaging.removeHighlight(context, id); onChanged() } },
        onClose = { shown.value = null; onChanged() })
}

/** The signed-in user's own highlights, with a dialog to change each one's audience or remove it. */
@Composable
fun OwnHighlightsSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumping this version is the only thing that makes the remembered list below re-read the
    // stored highlights.
    val version = remember { mutableIntStateOf(0) }
    val list = remember(version.intValue) { SignalMessaging.highlights() }
    val menuFor = remember { mutableStateOf<ProfileHighlight?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Shows the current count against the fixed limit of 12.
        Text(stringResource(R.string.upd_highlights_count, list.size, 12),
            fontWeight = FontWeight.Medium)
        Text(stringResource(
            if (list.isEmpty()) R.string.upd_highlights_empty else R.string.upd_highlights_body),
            fontSize = AppType.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Tiles need an account id for asStory, so no tiles are drawn without one, even when
        // highlights exist.
        val me = SignalMessaging.myAccountId()
        if (me != null && list.isNotEmpty()) Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each tile shows the audience currently stored for that highlight's id, both as its
            // label and in its accessibility description.
            list.forEachIndexed { i, h ->
                val a = audienceLabel(SignalMessaging.highlightAudience(h.id))
                val desc = stringResource(R.string.upd_highlight_audience_desc, i + 1, a)
                val changeLabel = stringResource(R.string.upd_change_or_remove)
                Column(
                    Modifier.clickable(onClickLabel = changeLabel) {
                        // Selecting a highlight opens the change-or-remove dialog below.
                        menuFor.value = h },
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // Uses the same h: cache key as HighlightsRow, so a highlight's thumbnail is
                    // shared between the two views.
                    UpdatePreview(h.asStory(me), Modifier.size(width = 72.dp,
                        height = 96.dp).clip(RoundedCornerShape(12.dp))
                        .semantics { contentDescription = desc },
                        cacheKey = "h:${h.attachment?.id ?: h.id}",
                        bytesFor = { SignalMessaging.highlightBytes(h) })
                    Text(a, Modifier.size(width = 76.dp, height = 16.dp),
                        fontSize = AppType.labelMedium, textAlign = TextAlign.Center,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // The dialog is shown while a highlight is selected; clearing menuFor closes it.
        menuFor.value?.let { h ->
            val id = h.id
            // Keyed on the highlight id, so opening another highlight reseeds the picker from that
            // highlight's stored audience.
            val pickerAudience = remember(id) {
                mutableStateOf(SignalMessaging.highlightAudience(id)) }
            // Also keyed on the id, so each newly opened highlight starts in audience mode, not
            // remove mode.
            val confirmRemove = remember(id) { mutableStateOf(false) }
            // Confirm either saves the picked audience or removes the highlight. confirmRemove is
            // copied into removing before menuFor is cleared, because clearing it removes the
            // dialog along with its remembered state.
            AppAlertDialog(
                onDismissRequest = { menuFor.value = null },
                confirmButton = { TextButton(onClick = {
                    val removing = confirmRemove.value
                    menuFor.value = null
                    // The version is bumped only after the change returns, so the list re-read in
                    // the section sees it.
                    scope.launch { ownHighlightChanged(removing, context, h, pickerAudience, version) } }) {
                    // The confirm label follows the mode: Remove while confirming removal, Save
                    // otherwise.
                    Text(stringResource(if (confirmRemove.value) R.string.action_remove
                                        else R.string.action_save)) } },
                dismissButton = {
                    if (confirmRemove.value) TextButton(onClick = { confirmRemove.value = false },
                        content = ComposableSingletonsStoriesUi.lambda_m918750699)
                    else TextButton(onClick = { confirmRemove.value = true },
                        content = ComposableSingletonsUpdateHighlightsUiKt.removeFromProfileLambda) },
                title = {
                    if (confirmRemove.value) ComposableSingletonsStoriesUi.lambda_m213379536()
                    else Text(stringResource(R.string.upd_who_sees_highlight)) },
                text = {
                    if (confirmRemove.value)
                        ComposableSingletonsStoriesUi.lambda_1897311823()
                    else HighlightAudiencePicker(pickerAudience.value) {
                        pickerAudience.value = it } })
        }
    }
}

/**
 * The bytes a story's thumbnail is made from: its inline JPEG, else what [bytesFor] fetches, else
 * its attachment. Null when it has none of them.
 */
private suspend fun thumbnailBytes(bytesFor: (suspend () -> ByteArray?)?, story: StoryItem, context: Context): ByteArray? =
    story.jpeg ?: bytesFor?.invoke() ?: story.attachmentId?.let { SignalMessaging.attachmentBytes(context, it) }
