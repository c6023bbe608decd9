package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Stories
import com.renvotro.midnightmessenger.signalpilot.StoryItem
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

// True while the viewer runs as a preview: nothing is marked seen or changed for real.
private val LocalSyntheticPreview = staticCompositionLocalOf { false }

// Full-screen update viewer: steps through the items of each ring, auto-advances on a
// timer and closes after the last item.
@Composable
fun UpdateViewer(
    rings: List<Stories.Ring>,
    startRing: Int,
    me: String,
    onChanged: () -> Unit,
    highlights: Boolean = false,
    // Loads the media bytes of a story item.
    bytesFor: (suspend (StoryItem) -> ByteArray?)? = null,
    // Remove-from-profile callback, used when viewing highlights.
    onRemoveHighlight: ((highlightId: String) -> Unit)? = null,
    // Offered from the viewer menu when non-null.
    onAddAnother: (() -> Unit)? = null,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reduced = rememberReducedMotion()
    val syntheticPreview = LocalSyntheticPreview.current
    // coerceAtLeast(0) keeps the range valid when rings is empty, because coerceIn throws if max <
    // min. An empty list then closes below.
    var ringIdx by remember { mutableIntStateOf(startRing.coerceIn(0, (rings.size - 1).coerceAtLeast(0))) }
    // Reads startIndex from the unclamped startRing. An out-of-range ring starts at item 0.
    var itemIdx by remember { mutableIntStateOf(rings.getOrNull(startRing)?.startIndex ?: 0) }
    var progress by remember { mutableFloatStateOf(0f) }
    var pressing by remember { mutableStateOf(false) }
    var replyDraft by remember { mutableStateOf("") }
    var replyFocused by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var showReactions by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // Short transient note shown over the update; cleared when advancing.
    var note by remember { mutableStateOf<String?>(null) }
    var showSentTo by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Optimistically hidden ids (deleted or removed from the profile).
    var hiddenIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var addToProfile by remember { mutableStateOf(false) }
    var confirmRemoveHighlight by remember { mutableStateOf(false) }
    // Bumped to re-check the highlight flag after it changed.
    var highlightVersion by remember { mutableIntStateOf(0) }
    // With reduced-motion on, the Animatable starts at 1 and no animation runs.
    val enterProgress = remember { Animatable(if (reduced) 1f else 0f) }
    val dismissVisual = remember { Animatable(0f) }
    var closing by remember { mutableStateOf(false) }

    fun close() {
        // Drag end, dialog dismiss and the last-item timeout can all call this. The flag makes
        // onClose run once, and it also pauses the timer.
        if (closing) return
        closing = true
        scope.launch {
            if (!reduced) enterProgress.animateTo(0f, tween(220))
            onClose()
        }
    }

    LaunchedEffect(Unit) {
        if (!reduced) enterProgress.animateTo(1f, tween(220))
    }

    val curRing = rings.getOrNull(ringIdx)
    val unhidden = curRing?.items?.filter { it.id !in hiddenIds } ?: emptyList()
    val item = unhidden.getOrNull(itemIdx)
    // Covers an empty ring list and the case where hiding left itemIdx past the end, for example
    // after deleting the only item. This closes without the exit animation.
    if (curRing == null || item == null) {
        LaunchedEffect(Unit) { onClose() }
        return
    }

    fun next() {
        note = null
        progress = 0f
        // Moving to the next ring starts at its first item, not at its startIndex.
        if (itemIdx < unhidden.size - 1) {
            itemIdx++
        } else if (ringIdx < rings.size - 1) {
            ringIdx++
            itemIdx = 0
        } else {
            close()
        }
    }

    val mine = item.author == me
    val previewNote = stringResource(R.string.upd_preview_note)
    val viewerDesc = if (mine) stringResource(R.string.upd_viewer_desc_mine)
                     else stringResource(R.string.upd_viewer_desc, nameOf(item.author))
    val progressDesc = stringResource(R.string.upd_update_position, itemIdx + 1, unhidden.size)
    val unmutedDesc = stringResource(R.string.upd_unmuted)
    val mutedDesc = stringResource(R.string.upd_muted_note)

    // Mark a peer's update seen once it's on screen (not in previews or highlights).
    LaunchedEffect(item.id) {
        // Nothing is marked seen for your own updates, in previews or in highlights.
        if (!mine && !syntheticPreview && !highlights) {
            SignalMessaging.markStorySeen(context, item.id)
            onChanged()
        }
    }

    // highlightVersion is part of the key so that bumping it re-queries the flag after a change.
    val isHighlight = remember(item.id, highlightVersion) {
        mine && !syntheticPreview && SignalMessaging.isHighlight(item.id)
    }

    // A text update is never treated as video, whatever its mime type.
    val isVideo = item.text == null && item.mime?.startsWith("video/") == true
    var videoFile by remember(item.id) { mutableStateOf<File?>(null) }
    var videoLengthMs by remember(item.id) { mutableStateOf<Long?>(null) }
    LaunchedEffect(item.id) {
        if (!isVideo) return@LaunchedEffect
        // Only an item with an attachment is written to a cache file for VideoView to play.
        item.attachmentId ?: return@LaunchedEffect
        videoFile = withContext(Dispatchers.IO) {
            val bytes = bytesFor?.invoke(item) ?: return@withContext null
            File.createTempFile("upd_video", null, context.cacheDir).apply { writeBytes(bytes) }
        }
    }
    // The temp file is deleted when the item changes or the viewer leaves.
    DisposableEffect(item.id) {
        onDispose { videoFile?.delete() }
    }

    // Any open overlay, menu, dialog or a held press stops the timer.
    val paused = pressing || replyDraft.isNotEmpty() || replyFocused || showMenu || showReactions ||
        showSentTo || showInfo || confirmDelete || closing || addToProfile || confirmRemoveHighlight
    // Videos run for their own length once known; everything else for six seconds.
    val lengthMs: Long? = if (isVideo) videoLengthMs else 6_000L

    // Restarts whenever the item, the pause state or the length changes. Progress is not reset on
    // resume, so a paused bar carries on from where it stopped.
    LaunchedEffect(item.id, paused, lengthMs) {
        if (paused) return@LaunchedEffect
        // For a video this is null until the player reports its duration, so the timer waits. If
        // no bytes load, the timer never starts.
        val length = lengthMs ?: return@LaunchedEffect
        // Clamped to 1 to 31 seconds. A 45 s video fills its bar in 31 s and then advances, and a
        // 0.5 s clip takes 1 s. For a 6 s image, a 16 ms frame adds about 0.0027.
        val total = length.coerceIn(1_000L, 31_000L).toFloat()
        // The first frame only sets a baseline, so time spent paused is never added to progress.
        var last = withFrameMillis { it }
        while (progress < 1f) {
            withFrameMillis { now ->
                progress += (now - last) / total
                last = now
            }
        }
        next()
    }

    var image by remember(item.id) { mutableStateOf<Bitmap?>(null) }
    // An undecodable or missing payload leaves image null, so nothing is drawn.
    LaunchedEffect(item.id) {
        image = withContext(Dispatchers.IO) {
            val bytes = bytesFor?.invoke(item) ?: return@withContext null
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }

    Dialog(
        onDismissRequest = ::close,
        properties = DialogProperties(securePolicy = appSecurePolicy(true), usePlatformDefaultWidth = false),
    ) {
        // Remembered outside the per-item keys, so mute carries over between items.
        var muted by remember { mutableStateOf(true) }     // video opens muted
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Enter and drag-dismiss combine. With enter at 1 and dismiss at 0.3, alpha is
                    // 0.7 and scale is 0.97.
                    val shown = enterProgress.value * (1f - dismissVisual.value)
                    alpha = shown
                    scaleX = 0.9f + 0.1f * shown
                    scaleY = 0.9f + 0.1f * shown
                }
                .background(Color.Black)
                .semantics { contentDescription = viewerDesc }
                .pointerInput(item.id, unhidden) {
                    detectTapGestures(
                        onPress = {
                            pressing = true
                            tryAwaitRelease()
                            pressing = false
                        },
                        onLongPress = { showMenu = true },
                        onTap = { offset ->
                            focusManager.clearFocus()
                            if (offset.x < size.width / 3f) {
                                progress = 0f
                                if (itemIdx > 0) {
                                    itemIdx--
                                } else if (ringIdx > 0) {
                                    ringIdx--
                                    itemIdx = 0
                                }
                            } else {
                                next()
                            }
                        },
                    )
                }
                .pointerInput(Unit) {
                    // Keyed on Unit because the handler uses only state holders, which stay the
                    // same object across recompositions.
                    detectVerticalDragGestures(
                        onDragEnd = {
                            if (dismissVisual.value > 0.25f) close()
                            else scope.launch { dismissVisual.animateTo(0f) }
                        },
                        onVerticalDrag = { _, dragAmount ->
                            scope.launch {
                                // Only downward drags build up, because upward drags clamp at 0.
                                // Dragging 200 px on a 2000 px-tall view adds 0.1.
                                dismissVisual.snapTo((dismissVisual.value + dragAmount / size.height).coerceIn(0f, 1f))
                            }
                        },
                    )
                },
        ) {
            val text = item.text
            when {
                text != null -> Text(
                    text,
                    Modifier.align(Alignment.Center).padding(24.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall,
                )
                isVideo -> videoFile?.let { file ->
                    key(file) {
                        // Holds the prepared player so the volume effect can reach it.
                        var player by remember { mutableStateOf<MediaPlayer?>(null) }
                        // Runs again once the player is prepared, so playback starts muted, and
                        // again on each toggle.
                        LaunchedEffect(player, muted) {
                            val volume = if (muted) 0f else 1f
                            player?.setVolume(volume, volume)
                        }
                        AndroidView(
                            factory = { ctx ->
                                VideoView(ctx).apply {
                                    setOnPreparedListener { mp ->
                                        player = mp
                                        // Setting the duration here is what starts the timer for
                                        // videos.
                                        videoLengthMs = mp.duration.toLong()
                                        start()
                                    }
                                    setVideoPath(file.absolutePath)
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
                else -> image?.let {
                    Image(
                        it.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }

            Column(Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(12.dp)) {
                // One progress segment per update in the ring.
                Row(
                    Modifier.fillMaxWidth().semantics { contentDescription = progressDesc },
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Earlier segments are full, the current one follows progress, and later ones
                    // are empty.
                    unhidden.indices.forEach { i ->
                        LinearProgressIndicator(
                            progress = {
                                when {
                                    i < itemIdx -> 1f
                                    i == itemIdx -> progress
                                    else -> 0f
                                }
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        nameOf(item.author),
                        Modifier.weight(1f),
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (isVideo) {
                        TextButton(onClick = { muted = !muted }) {
                            Text(if (muted) mutedDesc else unmutedDesc)
                        }
                    }
                    IconButton(onClick = { showInfo = !showInfo }) {
                        Icon(Icons.Default.Info, contentDescription = null, tint = Color.White)
                    }
                    Box {
                        IconButton(onClick = { showMenu = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = null, tint = Color.White)
                        }
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                            if (mine) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.upd_menu_sent_to)) },
                                    onClick = { showMenu = false; showSentTo = true },
                                )
                                // "Add to profile" and "Remove highlight" never show together.
                                // Inside the highlights view only removal is offered.
                                if (!highlights && !isHighlight) {
                                    DropdownMenuItem(
                                        text = { Text(stringResource(R.string.upd_menu_add_to_profile)) },
                                        onClick = { showMenu = false; addToProfile = true },
                                    )
                                }
                                if (highlights || isHighlight) {
                                    DropdownMenuItem(
                                        text = { Text(stringResource(R.string.upd_menu_remove_highlight)) },
                                        onClick = { showMenu = false; confirmRemoveHighlight = true },
                                    )
                                }
                                // Deleting is not offered from the highlights view.
                                if (!highlights) {
                                    DropdownMenuItem(
                                        text = { Text(stringResource(R.string.upd_menu_delete)) },
                                        onClick = { showMenu = false; confirmDelete = true },
                                    )
                                }
                            }
                            onAddAnother?.let { add ->
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.upd_menu_add_another)) },
                                    onClick = { showMenu = false; add() },
                                )
                            }
                        }
                    }
                }
                if (syntheticPreview) {
                    Text(previewNote, color = Color.White, fontSize = AppType.bodySmall)
                }
                if (showInfo) {
                    Text(viewerDesc, color = Color.White, fontSize = AppType.bodySmall)
                }
                note?.let { Text(it, color = Color.White, fontSize = AppType.bodySmall) }
            }
        }
    }

    if (showSentTo) {
        AppAlertDialog(
            onDismissRequest = { showSentTo = false },
            confirmButton = {
                TextButton(onClick = { showSentTo = false }) { Text(stringResource(android.R.string.ok)) }
            },
            title = { Text(stringResource(R.string.upd_sent_to_title)) },
            text = {
                Column(
                    Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        stringResource(R.string.upd_sent_to_private_body),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppType.bodySmall,
                    )
                    val sentTo = item.sentTo
                    // A null list shows the "no list" note; an empty list shows no rows.
                    if (sentTo == null) {
                        Text(stringResource(R.string.upd_sent_to_no_list), fontSize = AppType.bodySmall)
                    } else {
                        for (recipient in sentTo) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Recipients without a contact get no avatar but still get a name
                                // row.
                                contactOf(recipient)?.let { ContactAvatar(it, 28) }
                                Spacer(Modifier.width(8.dp))
                                Text(nameOf(recipient), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            },
        )
    }

    if (confirmDelete) {
        AppAlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    hiddenIds = hiddenIds + item.id
                    progress = 0f
                    if (itemIdx > unhidden.size - 2) itemIdx = (unhidden.size - 2).coerceAtLeast(0)
                    if (!syntheticPreview) {
                        // The actual delete runs after the item is already hidden. In a preview
                        // the item is only hidden.
                        scope.launch {
                            SignalMessaging.deleteStory(context, item.id)
                            onChanged()
                        }
                    }
                }) { Text(stringResource(R.string.upd_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.upd_delete_title)) },
            text = {
                Text(
                    stringResource(R.string.upd_delete_body, updHoursLabel(item.lifetimeHours)) +
                        if (isHighlight) " " + stringResource(R.string.upd_delete_stays_on_profile) else ""
                )
            },
        )
    }

    if (addToProfile) {
        AddToProfileDialog(item, { addToProfile = false }) { message ->
            addToProfile = false
            // On success the message appears as the note. The version bump lets the menu switch to
            // "Remove highlight".
            note = message
            highlightVersion++
            onChanged()
        }
    }

    if (confirmRemoveHighlight) {
        AppAlertDialog(
            onDismissRequest = { confirmRemoveHighlight = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemoveHighlight = false
                    if (syntheticPreview) {
                        // A preview only shows the note; nothing is removed.
                        note = previewNote
                    } else if (highlights) {
                        // In the highlights view the caller removes the item, and it is hidden
                        // here straight away with the same index clamp as delete.
                        onRemoveHighlight?.invoke(item.id)
                        hiddenIds = hiddenIds + item.id
                        progress = 0f
                        if (itemIdx > unhidden.size - 2) itemIdx = (unhidden.size - 2).coerceAtLeast(0)
                    } else {
                        scope.launch {
                            SignalMessaging.removeHighlight(context, item.id)
                            // Bumped after the removal finishes, so the menu offers "Add to
                            // profile" again.
                            highlightVersion++
                            onChanged()
                        }
                    }
                }) { Text(stringResource(R.string.upd_remove)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemoveHighlight = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.upd_remove_highlight_title)) },
            text = { Text(stringResource(R.string.upd_remove_highlight_body)) },
        )
    }
}
