/*
 * Shows a chat's photos and videos full screen, offers actions on the item on screen, and lists
 * the chat's media, files and links in a gallery with tabs. ChatMediaViewer builds the list of
 * items and the pager state, then hands them to ChatMediaViewerBox. That box draws one page per
 * item, adds swipe-to-dismiss, and shows the top caption and ViewerBottom while the chrome is
 * visible. Photo pages and video pages load the attachment's bytes themselves, and video pages
 * overwrite them with zeros once they are no longer needed. ChatMediaGalleryDialog keeps the
 * opened attachment id and the opened file entry in state, and composes the viewer or
 * FileViewerDialog next to its own Dialog.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.AddReaction
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.center
import androidx.compose.ui.unit.toOffset
import com.renvotro.midnightmessenger.perf.PerfMarks
import com.renvotro.midnightmessenger.perf.PerfMarkOnDrawn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import android.graphics.SurfaceTexture
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.viewinterop.AndroidView
import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import com.renvotro.midnightmessenger.signalpilot.AttachmentRef
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

/**
 * Provides the open conversation's media context to message surfaces. Null when
 * nothing provides one.
 */
val LocalChatMedia = compositionLocalOf<ChatMediaContext?> { null }

/**
 * Fixed dark palette for the viewer and the gallery; these screens take their colours from these
 * constants and use MaterialTheme only for typography.
 */
private val ViewerBackground = Color(0xFF0F1620)

private val ViewerSurface = Color(0xFF162030)

private val ViewerRaised = Color(0xFF1F2B3D)

private val ViewerText = Color(0xFFE6E8EB)

private val ViewerMuted = Color(0xFFA7B0B8)

private val ViewerHairline = Color(0xFF263347)

/**
 * Used as the fill of the selected gallery chip and the video slider, with ViewerOnBrass as the
 * content colour drawn on top of it.
 */
private val ViewerBrass = Color(0xFFE6E8EB)

private val ViewerOnBrass = Color(0xFF0F1620)

/**
 * Formats an epoch-millisecond timestamp in the default locale, with a medium date style and a
 * short time style; a new DateFormat is built on each call.
 */
private fun shortTime(at: Long): String = java.text.DateFormat.getDateTimeInstance(
    java.text.DateFormat.MEDIUM,
    java.text.DateFormat.SHORT,
).format(java.util.Date(at))

/**
 * Full-screen media display. With [ChatMediaContext.swipe] it pages through all media
 * items of the conversation, otherwise only through the item with [startAttachmentId].
 * Opens on [startAttachmentId] and closes itself when there is nothing to show.
 */
@Composable
fun ChatMediaViewer(
    media: ChatMediaContext,
    startAttachmentId: String,
    mutedStart: Boolean = false,
    onClose: () -> Unit,
) {
    // The candidate media list is rebuilt only when media.entries changes, not on every
    // recomposition.
    val allItems = remember(media.entries) { MediaViewerRules.items(media.entries) }
    // In swipe mode every media item is pageable; otherwise the list is cut down to entries whose
    // attachment id equals startAttachmentId, normally giving one page.
    val items = remember(startAttachmentId, allItems, media.swipe) {
        if (media.swipe) {
            allItems
        } else {
            allItems.filter { it.attachment?.id == startAttachmentId }
        }
    }
    // With nothing to show, the viewer asks its owner to close. The call runs in an effect after
    // composition, not during it, and the early return means no Dialog is ever shown.
    if (items.isEmpty()) {
        // Keyed on Unit, so onClose runs once for this empty state, not on every recomposition.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    // The pager opens on the start attachment; if indexOf reports a miss (a negative index such as
    // -1), coerceAtLeast turns it into page 0. The page count lambda reads items.size, so the
    // pager follows the list.
    val pagerState = rememberPagerState(
        initialPage = MediaViewerRules.indexOf(items, startAttachmentId).coerceAtLeast(0),
    ) { items.size }
    // Under reduced motion, swipe-to-dismiss is turned off further down, and double-tap zoom snaps
    // instead of animating.
    val reducedMotion = rememberReducedMotion()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Shared UI state for the whole viewer. chromeVisible toggles the top caption and bottom bar.
    // zoomed blocks paging and swipe-to-dismiss. muted starts from mutedStart and carries over
    // between video pages.
    val chromeVisible = remember { mutableStateOf(true) }
    val zoomed = remember { mutableStateOf(false) }
    val muted = remember { mutableStateOf(mutedStart) }
    // Vertical drag offset in pixels: it moves the pager and fades the backdrop, and it springs
    // back to 0 when the drag is not far enough to dismiss.
    val dragOffset = remember { Animatable(0f) }
    // Drag distance after which the viewer is dismissed.
    val dismissDistancePx = with(density) { 120.dp.toPx() }
    // Resolved here because stringResource is composable and cannot be called from the semantics
    // action lambda where the label is used.
    val closeLabel = stringResource(R.string.action_close)
    // The entry whose caption and actions are shown. The page index is clamped into range, so with
    // 3 items a stale currentPage of 4 reads item 2. The upper bound items.size - 1 is at least 0
    // because the empty case already returned.
    val current = items.getOrNull(pagerState.currentPage.coerceIn(0, items.size - 1)) ?: items.first()
    // A full-window dialog: the platform default width is off and the content is not fitted to
    // system windows, so the viewer draws edge to edge. The chrome adds its own status and
    // navigation bar padding. appSecurePolicy is called with true.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            securePolicy = appSecurePolicy(true),
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Swipe-to-dismiss moves the page with the finger, so it is off under reduced motion;
        // the close action still works.
        ChatMediaViewerBox(
            swipeOffset = dragOffset,
            dismissDistancePx = dismissDistancePx,
            closeLabel = closeLabel,
            onClose = onClose,
            scope = scope,
            dismissEnabled = !reducedMotion,
            zoomedState = zoomed,
            items = items,
            pagerState = pagerState,
            context = media,
            entry = current,
            playingState = muted,
            chromeVisibleState = chromeVisible,
        )
    }
}

// ── Root ─────────────────────────────────────────────────────

// ── Bottom bar: privacy note · quick reactions · actions ───
@Composable
private fun ViewerBottom(
    media: ChatMediaContext,
    entry: ChatEntry,
    pageLabel: String?,
    onCloseViewer: () -> Unit,
    modifier: Modifier,
) {
    // Application context for strings, reaction sending, saving and the timer label, used inside
    // coroutines and callbacks as well as in composition.
    val appContext = LocalContext.current
    val scope = rememberCoroutineScope()
    // These four flags are keyed on entry.at, so paging to another entry closes any open reaction
    // row, menu, forward dialog or save prompt.
    var picking by remember(entry.at) { mutableStateOf(false) }
    var moreOpen by remember(entry.at) { mutableStateOf(false) }
    var forwarding by remember(entry.at) { mutableStateOf(false) }
    var confirmSave by remember(entry.at) { mutableStateOf(false) }
    // Not keyed on the entry, so a status message stays visible while the user pages, until the
    // timer below clears it.
    var status by remember { mutableStateOf<String?>(null) }

    // WebP and GIF attachments are handed to the privacy-note rule.
    val isSticker = entry.attachment?.mime == "image/webp" ||
        entry.attachment?.mime == "image/gif"

    // Clears the status line three seconds after it is shown.
    LaunchedEffect(status) {
        // The effect restarts whenever status changes. A new message therefore gets a full three
        // seconds, and setting null ends the wait.
        if (status != null) {
            delay(3_000)
            status = null
        }
    }

    // A translucent bar stacked above the navigation bar: the privacy note, the timer marker, the
    // reaction row, the action row, the status line and the page hint, in that order.
    Column(
        modifier
            .fillMaxWidth()
            .background(ViewerBackground.copy(alpha = 0.86f))
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Privacy note + disappearing marker.
        if (MediaViewerRules.showsPrivacyNote(entry, isSticker)) {
            // MediaViewerRules.showsPrivacyNote decides from the entry and the sticker flag
            // whether the note is shown.
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = ViewerSurface,
            ) {
                // Devices on Android 13 (TIRAMISU) or later get a different note text from older
                // devices.
                androidx.compose.material3.Text(
                    stringResource(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            R.string.media_note_android13
                        else R.string.media_note,
                    ),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = ViewerText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Marks entries that MediaViewerRules treats as disappearing.
        if (MediaViewerRules.disappearing(entry)) {
            // With a positive readTimer the marker adds the label that timerLabel builds from that
            // value; with 0 or less only the timer symbol is shown.
            androidx.compose.material3.Text(
                if (entry.readTimer > 0)
                    "⏱ " + timerLabel(appContext, entry.readTimer)
                else "⏱",
                color = ViewerMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The quick reaction row appears only after the react action toggles picking, and it
        // offers the single row ChatPayload.BASE_REACTIONS.
        if (picking) {
            ReactionQuickRow(
                entry,
                rows = listOf(ChatPayload.BASE_REACTIONS),
                busy = false,
                onPick = { emoji ->
                    picking = false
                    scope.launch {
                        // The row closes before the send starts. A send that returns false puts a
                        // failure message in the status line, which disappears three seconds
                        // later.
                        if (!ReactionActions.send(appContext, entry, emoji)) {
                            status = appContext.getString(R.string.media_react_failed)
                        }
                    }
                },
            )
        }

        // Action row, spread evenly. Reply, forward and save appear only when their conditions
        // hold; react and more are always shown.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Reply is offered only when the chat context supplies an onReply callback.
            media.onReply?.let { onReply ->
                ViewerAction(
                    Icons.AutoMirrored.Filled.Reply,
                    stringResource(R.string.media_action_reply),
                    {
                        // The reply callback runs before the viewer closes, so the owner receives
                        // the entry while the viewer is still composed.
                        onReply(entry)
                        onCloseViewer()
                    },
                )
            }
            // Toggles the quick reaction row; pressing it again hides the row without sending.
            ViewerAction(
                Icons.Default.AddReaction,
                stringResource(R.string.media_action_react),
                { picking = !picking },
            )
            // Forward is shown only when both the viewer's rule and the general ForwardRules allow
            // the entry.
            if (
                MediaViewerRules.canForward(entry) &&
                ForwardRules.canForward(entry)) {
                ViewerAction(
                    Icons.AutoMirrored.Filled.Forward,
                    stringResource(R.string.media_action_forward),
                    { forwarding = true },
                )
            }
            // Save is offered only when MediaViewerRules.canSave accepts the entry at this API
            // level. saveToGallery checks the same rule again before writing.
            if (
                MediaViewerRules.canSave(entry, Build.VERSION.SDK_INT)) {
                ViewerAction(
                    Icons.Default.Download,
                    stringResource(R.string.media_action_save),
                    { confirmSave = true },
                )
            }
            // Opens ReactionPicker as the overflow menu, which also carries reply and edit.
            ViewerAction(
                Icons.Default.MoreHoriz,
                stringResource(R.string.media_action_more),
                { moreOpen = true },
            )
        }
        // Shows the latest save or reaction result, centred under the actions.
        status?.let {
            androidx.compose.material3.Text(
                it,
                Modifier.fillMaxWidth(),
                color = ViewerText,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Shown only when the viewer has more than one page. It joins the media hint string with
        // the position, for example "3 / 5".
        pageLabel?.let {
            androidx.compose.material3.Text(
                "${stringResource(R.string.media_hint)}  ·  $it",
                Modifier.fillMaxWidth(),
                color = ViewerMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    // The forward dialog clears its own flag through the callback when it finishes or is
    // dismissed.
    if (forwarding)
        ForwardDialog(entry) { forwarding = false }
    // The menu's reply and edit entries exist only when the chat context supplies those callbacks.
    // Each wrapper runs the callback first and then closes the viewer.
    if (moreOpen) ReactionPicker(
        entry,
        onReply = media.onReply?.let { r -> { r(entry); onCloseViewer() } },
        onEdit = media.onEdit?.let { e -> { e(entry); onCloseViewer() } },
        onDismiss = { moreOpen = false },
    )
    // Saving asks for confirmation first; the dialog closes at once, and the save runs in the
    // background.
    if (confirmSave) {
        AppAlertDialog(
            onDismissRequest = { confirmSave = false },
            title = { Text(stringResource(R.string.media_save_title)) },
            text = { Text(stringResource(R.string.media_save_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The status line reports the outcome: saved when saveToGallery returns
                        // true, refused for any false result, including an unsupported API level
                        // or a failed write.
                        status = appContext.getString(
                            if (saveToGallery(appContext, entry)) R.string.media_saved
                            else R.string.media_save_refused,
                        )
                    }
                    confirmSave = false
                }) { Text(stringResource(R.string.media_save_yes)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmSave = false }) {
                    Text(stringResource(R.string.dialog_cancel))
                }
            },
        )
    }
}

// Round outlined icon with a single-line caption underneath.
@Composable
private fun ViewerAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    // A button of at least 56 dp wide with a rounded touch area; the click and the Button role
    // apply to the icon and caption together.
    Column(
        modifier = Modifier
            .widthIn(min = 56.dp)
            .clip(RoundedCornerShape(24.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 52 dp circle outlined with a 1.5 dp stroke in the viewer text colour.
        Box(
            modifier = Modifier.size(52.dp).border(1.5.dp, ViewerText, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // No content description here, because the caption below supplies the button's label
            // for accessibility.
            Icon(icon, null, tint = ViewerText)
        }

        // Four dp gap between the icon ring and its caption, which is cut to one line.
        Spacer(Modifier.height(4.dp))
        Text(
            text = label,
            color = ViewerText,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/** A GIF plays in the viewer as what it is, moving. */
private val AttachmentRef.animated: Boolean get() = mime == "image/gif"

/** The full picture: the animated bytes already loaded, else the attachment's own bytes. */
private suspend fun AttachmentRef.decodeFull(context: Context, animated: ByteArray?): Bitmap? {
    // When the GIF bytes have already been fetched they are reused, so the file is not read twice.
    // A missing attachment yields null, and the page keeps its thumbnail.
    val bytes = animated ?: SignalMessaging.attachmentBytes(context, id) ?: return null
    // decodeBitmap receives the bytes together with 2048.
    return decodeBitmap(bytes, 2048)
}

/** One photo, full size, pinch-to-zoom — and a GIF as what it is, moving. */
@Composable
private fun ViewerPhotoPage(
    entry: ChatEntry,
    active: Boolean,
    onZoomChanged: (Boolean) -> Unit,
    onTap: () -> Unit,
) {
    // A page without an attachment draws nothing.
    val attachment = entry.attachment ?: return
    val context = LocalContext.current
    val reducedMotion = rememberReducedMotion()
    val scope = rememberCoroutineScope()
    // The thumbnail paints at once; the full bytes replace it when they land.
    val thumbnail = rememberDecodedBitmap(attachment.thumbnailJpeg, 0)
    // Both the decoded bitmap and the raw GIF bytes are keyed on the attachment id, so a different
    // attachment starts from null.
    var full by remember(attachment.id) { mutableStateOf<Bitmap?>(null) }
    // An animated file keeps its bytes whole so it can play.
    var animated by remember(attachment.id) { mutableStateOf<ByteArray?>(null) }
    val ref = attachment
    // Loads on the IO dispatcher once per attachment. A GIF first fetches its raw bytes into
    // animated, and decodeFull then reuses them. Any exception turns into null through
    // runCatching, and the thumbnail stays on screen.
    LaunchedEffect(attachment.id) {
        full =
            withContext(Dispatchers.IO) {
                runCatching {
                    if (ref.animated) {
                        animated =
                            fetchAttachmentBytes(context, ref)
                    }
                    ref.decodeFull(context, animated)
                }.getOrNull()
            }
    }
    // Release the decoded pixels when the page leaves composition.
    DisposableEffect(ref.id) {
        // Clears the GIF bytes and recycles the full bitmap when the page leaves composition. The
        // state is nulled first, so nothing draws the bitmap after it is recycled, and a failure
        // while recycling is swallowed.
        onDispose {
            animated = null
            val decoded = full
            full = null
            if (decoded != null) {
                runCatching { decoded.recycle() }
            }
        }
    }
    // A performance mark is set only for the page on screen, and only once its full-size bitmap
    // exists.
    if (active && full != null) PerfMarkOnDrawn(PerfMarks.Moment.PHOTO, ref.id)
    // Scale and pan are per attachment. Scale starts at 1, meaning unzoomed, and pan is a pixel
    // offset applied after scaling.
    val scale = remember(ref.id) { Animatable(1f) }
    var pan by remember(ref.id) { mutableStateOf(Offset.Zero) }
    // Off the page, reset zoom and pan.
    LaunchedEffect(active) {
        // Swiping away from a zoomed photo resets it at once, so it opens unzoomed when the user
        // comes back.
        if (!active) {
            scale.snapTo(1f)
            pan = Offset.Zero
        }
    }
    // Shows the full bitmap once it exists, else the thumbnail, else null, which leads to the
    // fallback text below.
    val bitmap = full ?: thumbnail
    // The caption doubles as the image's content description, with a generic photo label when the
    // entry has none.
    val caption = entry.caption ?: stringResource(R.string.chat_preview_photo)
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(ref.id) {
                // Pinch to scale; a single-pointer drag pans while zoomed.
                awaitEachGesture {
                    // requireUnconsumed = false lets the gesture start even when another handler
                    // has already consumed the first down. Events are then read on the Initial
                    // pass, and the changes consumed here arrive already consumed at handlers on
                    // the later passes.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // calculateZoom gives the ratio of pointer spread between the previous
                        // event and this one, so repeated multiplication gives the total scale.
                        val zoom = event.calculateZoom()
                        val changes = event.changes
                        when {
                            // Two or more pressed pointers with a spread that changed count as a
                            // pinch. The new scale never drops below 1; for example, 1.5 × 0.5
                            // gives 0.75, which becomes 1.
                            changes.size >= 2 && changes.any { it.pressed } && zoom != 1f -> {
                                val next = (scale.value * zoom).coerceAtLeast(1f)
                                // snapTo is a suspend call, so it is launched; pan is computed
                                // from next, not from scale.value, because scale.value may not be
                                // updated yet.
                                scope.launch { scale.snapTo(next) }
                                // Keep the image under the centroid: scaling about the centre
                                // moves a point by (centre − centroid) · (k − 1).
                                pan = if (next > 1f) pan + (size.center.toOffset() - event.calculateCentroid()) * (zoom - 1f) else Offset.Zero
                                changes.forEach { it.consume() }
                            }
                            // One pressed pointer pans only while zoomed; at scale 1 the drag is
                            // not consumed, so the pager and swipe-to-dismiss can use it.
                            changes.size < 2 && changes.any { it.pressed } && scale.value > 1f -> {
                                val change = changes.first()
                                pan += change.positionChange()
                                change.consume()
                            }
                        }
                    } while (changes.any { it.pressed })
                    // The zoomed flag is reported once every pointer has lifted. The 1.02
                    // threshold treats tiny leftovers from a pinch, such as 1.01, as unzoomed,
                    // which re-enables paging.
                    onZoomChanged(scale.value > 1.02f)
                }
            }
            .pointerInput(ref.id) {
                // One tap toggles the chrome; a double tap zooms in on the point
                // touched, or back out when already zoomed.
                detectTapGestures(
                    onTap = { onTap() },
                    onDoubleTap = { tapAt ->
                        val target: Float
                        val focus: Offset
                        if (scale.value > 1.02f) {
                            // When already zoomed past 1.02, a double tap returns to scale 1 with
                            // no pan.
                            target = 1f
                            focus = Offset.Zero
                        } else {
                            // Otherwise it zooms to 2× around the tapped point. A tap at x 200 on
                            // a page whose centre x is 500 gives pan.x = (500 − 200) × 1 = 300, so
                            // the tapped spot moves towards the centre.
                            target = 2f
                            focus = (size.center.toOffset() - tapAt) * (target - 1f)
                        }
                        scope.launch {
                            // The zoom flag is reported before the animation starts, so paging is
                            // locked or unlocked right away rather than after the transition.
                            onZoomChanged(target > 1.02f)
                            // Under reduced motion, scale and pan jump straight to their targets;
                            // otherwise pan jumps and scale animates.
                            if (reducedMotion) {
                                scale.snapTo(target)
                                pan = focus
                            } else {
                                pan = focus
                                scale.animateTo(target)
                            }
                        }
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local so the null check and the call below read the same value.
        val moving = animated
        // Aspect from the decoded bitmap, square when unknown.
        val aspect = bitmap?.let { it.width.toFloat() / it.height.coerceAtLeast(1) } ?: 1f
        // One transform shared by the GIF and the still image, so pinch and double-tap act on
        // whichever of them is shown.
        val transform =
            Modifier.graphicsLayer {
                scaleX = scale.value
                scaleY = scale.value
                translationX = pan.x
                translationY = pan.y
            }
        // GIF bytes take priority over the bitmap: the file plays as an animation, sized by the
        // bitmap's aspect ratio, or square while that is unknown.
        if (moving != null) {
            AnimatedImage(moving, "GIF", transform.fillMaxWidth().aspectRatio(aspect))
        } else if (bitmap != null) {
            // A still image fits inside the page; the graphics layer then scales and moves it
            // without affecting layout.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = caption,
                modifier = transform.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Nothing to show on this device.
            Text(
                text = stringResource(R.string.chat_media_not_on_phone),
                color = ViewerText,
            )
        }
    }
}

/**
 * Shows a video page: the thumbnail and a play button until the user asks for playback, then
 * fetches the attachment's bytes and hands them to ViewerVideo. Those bytes are overwritten with
 * zeros and dropped when the page leaves composition or stops being the current page. A failed or
 * empty fetch shows the not-on-phone text instead.
 */
@Composable
private fun ViewerVideoPage(
    entry: ChatEntry,
    active: Boolean,
    muted: Boolean,
    chrome: Boolean,
    onToggleMute: () -> Unit,
    onTap: () -> Unit,
) {
    // A page without an attachment draws nothing.
    val attachment = entry.attachment ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberDecodedBitmap is called with the thumbnail JPEG and 0, for the poster shown before
    // playback.
    val thumb = rememberDecodedBitmap(attachment.thumbnailJpeg, 0)
    // Video state is keyed on the attachment id: the plaintext bytes, whether a fetch is running,
    // and whether the fetch found nothing.
    var bytes by remember(attachment.id) { mutableStateOf<ByteArray?>(null) }
    var decrypting by remember(attachment.id) { mutableStateOf(false) }
    var notOnPhone by remember(attachment.id) { mutableStateOf(false) }

    // Overwrites the plaintext with zeros before dropping the reference, when the page leaves
    // composition.
    DisposableEffect(attachment.id) {
        onDispose {
            bytes?.fill(0)
            bytes = null
        }
    }
    // Leaving the page wipes the decrypted plaintext immediately.
    LaunchedEffect(active) {
        // Dropping bytes also removes ViewerVideo from composition, which releases its player;
        // returning to the page needs another tap on play.
        if (!active) {
            bytes?.fill(0)
            bytes = null
        }
    }

    // A tap anywhere on the page toggles the viewer chrome.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .pointerInput(attachment.id) { detectTapGestures(onTap = { onTap() }) },
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local so the smart cast to non-null holds across the branch.
        val playable = bytes
        // Once the bytes exist, the player replaces the poster and the play button.
        if (playable != null) {
            ViewerVideo(playable, muted, chrome, onToggleMute)
        } else {
            // The poster spans the full width and keeps its own aspect ratio; without a thumbnail
            // only the play button shows.
            if (thumb != null) {
                Image(
                    bitmap = thumb.asImageBitmap(),
                    contentDescription = stringResource(R.string.chat_preview_video),
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Resolved outside the semantics lambda because stringResource is composable.
            val playDescription = stringResource(R.string.chat_media_play_video)
            // A 72 dp translucent round play button that starts the fetch.
            Surface(
                shape = CircleShape,
                color = ViewerBackground.copy(alpha = 0.7f),
                modifier =
                    Modifier
                        .size(72.dp)
                        .semantics { contentDescription = playDescription }
                        .clickable(enabled = !decrypting, role = Role.Button) {
                            // Besides disabling the clickable, this return ignores any click that
                            // still arrives while a fetch is running, so only one fetch runs at a
                            // time.
                            if (decrypting) return@clickable
                            // The fetch runs in the page's coroutine scope. A null result or any
                            // exception sets notOnPhone, and decrypting is reset afterwards in
                            // both cases.
                            scope.launch {
                                decrypting = true
                                try {
                                    val plain = fetchAttachmentBytes(context, attachment)
                                    if (plain != null) {
                                        bytes = plain
                                    } else {
                                        notOnPhone = true
                                    }
                                } catch (_: Exception) {
                                    notOnPhone = true
                                }
                                decrypting = false
                            }
                        },
            ) {
                // The icon carries no description; the button's semantics above supply it.
                Icon(Icons.Default.PlayArrow, null, modifier = Modifier.fillMaxSize().padding(16.dp))
            }
            // While fetching, a status line sits 120 dp below the centre, under the play button.
            if (decrypting) {
                Text(
                    text = stringResource(R.string.chat_media_decrypting_video),
                    color = ViewerText,
                    modifier = Modifier.align(Alignment.Center).padding(top = 120.dp),
                )
            }
            // Shown in the same place when the fetch found no bytes or failed; the play button
            // stays so the user can try again.
            if (notOnPhone) {
                Text(
                    text = stringResource(R.string.chat_media_not_on_phone),
                    color = ViewerText,
                    modifier = Modifier.align(Alignment.Center).padding(top = 120.dp),
                )
            }
        }
    }
}

// A video surface plus, when [chrome] is shown, a play/stop + seek bar + mute row below it.
@Composable
private fun ViewerVideo(bytes: ByteArray, muted: Boolean, chrome: Boolean, onToggleMute: () -> Unit) {
    // Each piece of player state is keyed on the byte array, so a new video starts with fresh
    // state. The aspect ratio starts at 16:9 until the player reports the real size.
    val aspect = remember(bytes) { mutableStateOf(16f / 9f) }
    // One-slot holder for the MediaPlayer. The surface callbacks, the polling loop and the buttons
    // share it, and it is not Compose state, so writing it does not trigger recomposition.
    val mp = remember(bytes) { arrayOfNulls<MediaPlayer>(1) }
    val durationMs = remember(bytes) { mutableIntStateOf(0) }
    val frac = remember(bytes) { mutableFloatStateOf(0f) }
    val playing = remember(bytes) { mutableStateOf(false) }
    // Keeps the latest mute flag readable from the prepared listener, which is created once inside
    // the view factory.
    val currentMuted by rememberUpdatedState(muted)
    // Releases whatever player the slot holds when the bytes change or the video leaves
    // composition.
    DisposableEffect(bytes) { onDispose { mp[0]?.release() } }
    // Apply the live mute state to the player.
    LaunchedEffect(muted, mp[0]) {
        // Applies the mute flag as volume 0 or 1 on both channels; errors from a player in the
        // wrong state are swallowed.
        mp[0]?.let { p -> runCatching { if (muted) p.setVolume(0f, 0f) else p.setVolume(1f, 1f) } }
    }
    // Keep the seek bar + play/pause icon tracking the player.
    LaunchedEffect(bytes) {
        // Polls every 250 ms for as long as these bytes are shown. Progress is position divided by
        // duration: 5000 ms of 20000 ms gives 0.25. Nothing updates until the prepared listener
        // has stored a positive duration.
        while (true) {
            mp[0]?.let { p ->
                runCatching {
                    val d = durationMs.intValue
                    if (d > 0) frac.floatValue = p.currentPosition.toFloat() / d
                    playing.value = p.isPlaying
                }
            }
            delay(250L)
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The TextureView builds its player when its surface appears and releases it when the
        // surface goes away, so the player's lifetime follows the surface.
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).apply {
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        private var videoSurface: Surface? = null

                        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                            // Any failure while building or preparing the player is swallowed,
                            // leaving an empty surface.
                            runCatching {
                                val p = MediaPlayer()
                                // The player is stored before preparation, so the controls can
                                // find it; they wrap their calls in runCatching while it is not
                                // ready.
                                mp[0] = p
                                // Feeds the in-memory video to the player.
                                p.setDataSource(object : MediaDataSource() {
                                    // Serves reads straight from the byte array. A read at or past
                                    // the end returns -1, the end-of-data value MediaDataSource
                                    // expects. For example, with 1000 bytes, position 900 and a
                                    // request of 4096, 100 bytes are copied.
                                    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                                        if (position >= bytes.size) return -1
                                        val start = position.toInt()
                                        val count = minOf(size, bytes.size - start)
                                        System.arraycopy(bytes, start, buffer, offset, count)
                                        return count
                                    }

                                    // Reports the full length, so the player knows the size of the
                                    // data up front.
                                    override fun getSize(): Long = bytes.size.toLong()

                                    // Nothing to close: the array is owned by the video page,
                                    // which overwrites it with zeros.
                                    override fun close() {}
                                })
                                // The Surface wrapper is kept so it can be released together with
                                // the texture.
                                p.setSurface(Surface(surface).also { videoSurface = it })
                                // Once prepared, take over the video's shape and length and start playing.
                                p.setOnPreparedListener { player ->
                                    if (player.videoWidth > 0 && player.videoHeight > 0) {
                                        // Replaces the 16:9 placeholder with the real shape. For
                                        // example, 1080 × 1920 gives 0.5625; a zero dimension
                                        // keeps the placeholder.
                                        aspect.value = player.videoWidth.toFloat() / player.videoHeight
                                    }
                                    // Storing the duration starts the progress loop and enables
                                    // seeking.
                                    durationMs.intValue = player.duration
                                    // The current mute flag is applied before start, so a muted
                                    // viewer never plays sound.
                                    if (currentMuted) player.setVolume(0f, 0f) else player.setVolume(1f, 1f)
                                    player.start()
                                }
                                // Prepares asynchronously; playback starts from the prepared
                                // listener.
                                p.prepareAsync()
                            }
                        }

                        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

                        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                            // The player is released and the slot is cleared, so later control
                            // taps and the polling loop find no player.
                            mp[0]?.release()
                            mp[0] = null
                            videoSurface?.release()
                            videoSurface = null
                            // Returning true lets the TextureView release the SurfaceTexture
                            // itself.
                            return true
                        }

                        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().aspectRatio(aspect.value),
        )
        // The controls row is shown only while the viewer chrome is visible.
        if (chrome) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The accessible label follows the polled playing flag, so it can lag the player
                // by up to one polling interval.
                val playLabel = stringResource(
                    if (playing.value) R.string.chat_media_stop else R.string.chat_media_play,
                )
                // Pauses when playing and starts otherwise; with no player yet the tap does
                // nothing.
                IconButton(
                    onClick = {
                        mp[0]?.let { p ->
                            runCatching {
                                if (p.isPlaying) p.pause() else p.start()
                            }
                        } ?: Unit
                    },
                    modifier = Modifier.semantics {
                        contentDescription = playLabel
                    },
                ) {
                    Icon(
                        if (playing.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = null, tint = ViewerText,
                    )
                }
                // Dragging the slider moves the progress at once and seeks to fraction × duration;
                // with 30000 ms, 0.4 seeks to 12000 ms. Before the duration is known, only the
                // slider moves.
                Slider(
                    value = frac.floatValue,
                    onValueChange = { v ->
                        frac.floatValue = v
                        mp[0]?.let { p ->
                            val d = durationMs.intValue
                            if (d > 0) runCatching { p.seekTo((v * d).toInt()) }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = SliderDefaults.colors(
                        thumbColor = ViewerBrass,
                        activeTrackColor = ViewerBrass,
                        inactiveTrackColor = ViewerHairline,
                    ),
                )
                // The mute button's state and content descriptions come from the same string,
                // which follows the muted flag.
                val name = stringResource(
                    if (muted) R.string.media_sound_off else R.string.media_sound_on
                )
                // Only reports the toggle; the owner flips the shared mute state, which reaches
                // the player through the effect above.
                IconButton(
                    onClick = onToggleMute,
                    modifier = Modifier.semantics {
                        stateDescription = name
                        contentDescription = name
                    },
                ) {
                    Icon(
                        if (muted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                        contentDescription = null, tint = ViewerText,
                    )
                }
            }
        }
    }
}

/**
 * Reads a Float state.
 */
private fun viewerVideoLambda139(state: MutableState<Float>): Float = state.value

/**
 * Writes a Float state.
 */
internal fun viewerVideoLambda140(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Reads the duration state in milliseconds.
 */
private fun viewerVideoLambda143(state: MutableIntState): Int = state.intValue

/**
 * Reads the progress fraction state.
 */
private fun viewerVideoLambda146(state: MutableFloatState): Float = state.floatValue

/**
 * Writes the progress fraction state.
 */
private fun viewerVideoLambda147(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * Reads a Boolean state.
 */
private fun viewerVideoLambda149(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes a Boolean state.
 */
private fun viewerVideoLambda150(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Toggles between pause and start on the player held in slot 0. An empty slot is a no-op, and
 * player errors are swallowed.
 */
private fun viewerVideoLambda176Lambda175Lambda164Lambda163(players: Array<MediaPlayer?>, scope: RowScope) {
    val current = players[0] ?: return
    runCatching {
        if (current.isPlaying) current.pause() else current.start()
    }
}

/**
 * Seek handler for the progress slider: the slider value is stored first, then the player seeks to
 * that fraction of the duration, rounded to whole milliseconds.
 */
private fun viewerVideoLambda176Lambda175Lambda171Lambda170(
    players: Array<MediaPlayer?>,
    progressState: MutableFloatState,
    scope: RowScope,
    durationState: MutableIntState,
    progress: Float,
) {
    // Stored before the guards below, so the slider moves even when no seek can happen.
    viewerVideoLambda147(progressState, progress)
    val current = players[0] ?: return
    // No seek without a player or while the duration is still 0 or less.
    if (viewerVideoLambda143(durationState) <= 0) return
    runCatching {
        // For example, 0.25 × 8000 ms seeks to 2000 ms.
        current.seekTo((progress * viewerVideoLambda143(durationState)).roundToInt())
    }
}

/**
 * Saves the entry's attachment into the shared `MediaStore` collection (API 29+).
 * The row stays pending until the bytes are fully written; a failed write
 * deletes it again. Any exception makes the save report `false`.
 */
internal suspend fun saveToGallery(context: Context, entry: ChatEntry): Boolean {
    // Writing through RELATIVE_PATH and IS_PENDING needs API 29, so older devices report false.
    // The save rule is checked again, so the function refuses on its own even when it is reached
    // without the button.
    if (Build.VERSION.SDK_INT < 29 || !MediaViewerRules.canSave(entry, Build.VERSION.SDK_INT)) return false
    val attachment = entry.attachment ?: return false
    // The attachment's bytes are loaded first; when none are available, nothing is written to the
    // MediaStore.
    val bytes = SignalMessaging.attachmentBytes(context, attachment.id) ?: return false
    return try {
        // Videos go to the video collection and everything else to the images collection, both on
        // the primary external volume.
        val collection = if (attachment.isVideo) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val values = ContentValues().apply {
            // The display name joins a fixed prefix, the entry's timestamp and the extension
            // MediaViewerRules gives for the MIME type, so two saves of the same entry get the
            // same base name.
            put(
                MediaStore.MediaColumns.DISPLAY_NAME,
                "CarrierMSG-${entry.at}.${MediaViewerRules.extension(attachment.mime)}",
            )
            put(MediaStore.MediaColumns.MIME_TYPE, attachment.mime)
            // MediaViewerRules.relativeFolder picks the subfolder from the MIME type.
            put(MediaStore.MediaColumns.RELATIVE_PATH, MediaViewerRules.relativeFolder(attachment.mime))
            // The row starts as pending, so other apps do not see it until the write is complete.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        // A null from insert ends the save with false; the finally block still overwrites the
        // bytes with zeros.
        val uri = resolver.insert(collection, values) ?: return false
        val wroteAll = runCatching {
            // A null output stream or an exception during the write counts as a failed write.
            resolver.openOutputStream(uri)?.use { it.write(bytes) } != null
        }.getOrDefault(false)
        if (!wroteAll) {
            // A failed write removes the half-made row, so no empty pending entry stays behind;
            // errors from the delete are ignored.
            runCatching { resolver.delete(uri, null, null) }
            return false
        }
        // Clearing IS_PENDING publishes the file to other apps.
        val doneValues = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        resolver.update(uri, doneValues, null, null)
        true
    } catch (e: Exception) {
        false
    } finally {
        // Best-effort zeroing of the decrypted copy.
        bytes.fill(0)
    }
}

/**
 * This chat's media and links behind a tab strip. Items open in the media
 * viewer or in the file viewer.
 */
@Composable
fun ChatMediaGalleryDialog(
    media: ChatMediaContext,
    chatName: String,
    onClose: () -> Unit,
) {
    // The gallery opens on the photos tab. viewerList holds the attachment id the media viewer is
    // opened on, and null means the viewer is closed.
    val tab = remember { mutableStateOf(MediaViewerRules.Tab.PHOTOS) }
    val viewerList = remember { mutableStateOf<String?>(null) }
    // Entry currently shown in the file viewer.
    val pendingConfirmation = remember { mutableStateOf<ChatEntry?>(null) }
    // The tab is passed as part of the remember key, so changing the tab rebuilds the list from
    // MediaViewerRules.gallery.
    val gallery = remember(media.entries, chatMediaGalleryDialogLambda184(tab)) {
        MediaViewerRules.gallery(media.entries, chatMediaGalleryDialogLambda184(tab))
    }
    // Links are extracted only while the links tab is selected; the other tabs get an empty list.
    val links = remember(media.entries, chatMediaGalleryDialogLambda184(tab)) {
        if (chatMediaGalleryDialogLambda184(tab) == MediaViewerRules.Tab.LINKS) {
            MediaViewerRules.links(media.entries)
        } else {
            emptyList()
        }
    }
    // Resolved outside the Dialog content for the gallery's close action.
    val closeLabel = stringResource(R.string.action_close)
    // A full-window dialog that draws edge to edge; the content pads itself for the status and
    // navigation bars. appSecurePolicy is called with true.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
            securePolicy = appSecurePolicy(true),
        ),
    ) {
        // The gallery content, given both state holders, so a tile can open the viewer and a file
        // row can open the file viewer.
        chatMediaGalleryDialogLambda217(
            closeLabel,
            onClose,
            chatName,
            links,
            gallery,
            tab,
            pendingConfirmation,
            viewerList,
        )
    }
    // The viewer opens as its own layer, outside the gallery's Dialog.
    chatMediaGalleryDialogLambda187(viewerList)?.let { listUuid ->
        val onClear = remember { { chatMediaGalleryDialogLambda188(viewerList, null) } }
        // Opened from the gallery, the viewer always starts muted; closing it clears viewerList
        // and returns to the gallery.
        ChatMediaViewer(media, listUuid, true, onClear)
    }
    // The file viewer appears while an entry is pending. Its open action closes the gallery, and
    // its dismiss action only clears the entry.
    chatMediaGalleryDialogLambda190(pendingConfirmation)?.let { entry ->
        val onOpen = remember(onClose) {
            { chatMediaGalleryDialogLambda225Lambda222Lambda221(onClose, pendingConfirmation) }
        }
        // Dismissal only clears the pending entry, so the gallery stays open.
        val onDismiss = remember { { chatMediaGalleryDialogLambda191(pendingConfirmation, null) } }
        // FileViewerDialog gets the entry, the open callback and the dismiss callback.
        FileViewerDialog(entry, onOpen, onDismiss)
    }
}

/** The name a file attachment is listed under: its own name, else one made from its id and type. */
private val AttachmentRef.fileName: String
    get() = name ?: "${id.take(8)}.${MediaViewerRules.extension(mime)}"

/**
 * Writes the viewer's attachment id state; null closes the viewer.
 */
private fun chatMediaGalleryDialogLambda188(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Writes the pending file entry; null closes the file viewer.
 */
private fun chatMediaGalleryDialogLambda191(state: MutableState<ChatEntry?>, value: ChatEntry?) {
    state.value = value
}

/** The file viewer's open action: leave the gallery for the chat, with the file viewer closed. */
private fun chatMediaGalleryDialogLambda225Lambda222Lambda221(onClose: () -> Unit, state: MutableState<ChatEntry?>) {
    // The pending entry is cleared before onClose runs, so the file viewer is gone even if the
    // owner keeps the gallery composed.
    state.value = null
    onClose()
}

/** The gallery's content; a tapped media tile opens the viewer on that tile's attachment. */
@Composable
private fun chatMediaGalleryDialogLambda217(
    closeLabel: String,
    onClose: () -> Unit,
    chatName: String,
    links: List<String>,
    gallery: List<ChatEntry>,
    tab: MutableState<MediaViewerRules.Tab>,
    openedFile: MutableState<ChatEntry?>,
    viewerList: MutableState<String?>,
) {
    // Holds the tapped grid entry only briefly; the effect below turns it into viewerList and
    // clears it.
    val openedMedia = remember { mutableStateOf<ChatEntry?>(null) }
    // chatName serves both as the pane title for accessibility and as the argument of the visible
    // heading.
    ChatMediaGalleryContent(chatName, onClose, chatName, links, gallery, tab, openedFile, openedMedia)
    // When a tile is tapped, the viewer opens on that tile's attachment id (null when the entry
    // has no attachment). openedMedia is then reset, so the same tile can be tapped again.
    LaunchedEffect(openedMedia.value) {
        val opened = openedMedia.value ?: return@LaunchedEffect
        viewerList.value = opened.attachment?.id
        openedMedia.value = null
    }
}

/**
 * Reads the selected tab.
 */
private fun chatMediaGalleryDialogLambda184(state: MutableState<MediaViewerRules.Tab>): MediaViewerRules.Tab =
    state.value

/**
 * Reads the viewer's attachment id.
 */
private fun chatMediaGalleryDialogLambda187(state: MutableState<String?>): String? = state.value

/**
 * Reads the pending file entry.
 */
private fun chatMediaGalleryDialogLambda190(state: MutableState<ChatEntry?>): ChatEntry? = state.value

// Gallery content: the title, the list or grid for the selected tab and the tab chips.
@Composable
internal fun ChatMediaGalleryContent(
    contactLabel: String,
    onDismiss: () -> Unit,
    galleryTitle: String,
    links: List<String>,
    gridMedia: List<ChatEntry>,
    selectedTab: MutableState<MediaViewerRules.Tab>,
    openedFile: MutableState<ChatEntry?>,
    openedMedia: MutableState<ChatEntry?>
) {
    // The whole pane carries a pane title and an accessibility dismiss action that calls onDismiss
    // and reports the action as handled.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ViewerBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .semantics {
                paneTitle = contactLabel
                dismiss {
                    onDismiss()
                    true
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The heading fills the gallery title string with galleryTitle, and is cut with an
        // ellipsis after two lines.
        Text(
            text = stringResource(R.string.media_gallery_title, galleryTitle),
            modifier = Modifier.padding(16.dp),
            color = ViewerText,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        // The middle area takes all the height left between the heading and the tab row.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // Links have their own list; the other tabs share the media list.
            if (
                (selectedTab.value == MediaViewerRules.Tab.LINKS && links.isEmpty()) ||
                (selectedTab.value != MediaViewerRules.Tab.LINKS && gridMedia.isEmpty())
            ) {
                // The files tab has its own empty text; the other tabs share the media empty text.
                Text(
                    text = stringResource(
                        if (selectedTab.value == MediaViewerRules.Tab.FILES) R.string.file_empty else R.string.media_empty
                    ),
                    modifier = Modifier.align(Alignment.Center),
                    color = ViewerMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else if (selectedTab.value == MediaViewerRules.Tab.LINKS) {
                // Links are listed one per card, as plain text.
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each link string is shown in full on its own raised card.
                    items(links) { message ->
                        Surface(color = ViewerRaised, shape = RoundedCornerShape(16.dp)) {
                            Text(
                                text = message,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(14.dp),
                                color = ViewerText,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            } else if (selectedTab.value == MediaViewerRules.Tab.FILES) {
                // The files tab lists entries from the same list as the media grid; tapping a row
                // sets openedFile, which opens FileViewerDialog.
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Entries without an attachment are skipped inside the item, so they take no
                    // visible space.
                    items(gridMedia) { message ->
                        val attachment = message.attachment ?: return@items
                        Surface(color = ViewerRaised, shape = RoundedCornerShape(16.dp)) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { openedFile.value = message }
                                    .padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // The file name stays on one line and is cut with an ellipsis.
                                Text(
                                    text = attachment.fileName,
                                    color = ViewerText,
                                    maxLines = 1,
                                    softWrap = false,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // Up to two lines of the message text; an entry without text shows
                                // an empty line.
                                Text(
                                    text = message.text.orEmpty(),
                                    color = ViewerMuted,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            } else {
                // Photos and videos share a three-column grid of square tiles.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Tiles are keyed by attachment id, or by the timestamp text when there is no
                    // attachment, so each tile keeps its own state when the list changes.
                    items(items = gridMedia, key = { it.attachment?.id ?: it.at.toString() }) { message ->
                        val attachment = message.attachment ?: return@items
                        // The tile shows the attachment's file name, not a thumbnail; a tap sets
                        // openedMedia, which opens the viewer.
                        Box(
                            modifier = Modifier
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(4.dp))
                                .background(ViewerRaised)
                                .clickable { openedMedia.value = message },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = attachment.fileName,
                                color = ViewerMuted,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }

        // One chip per tab, in the enum's order; each chip takes an equal share of the width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The when covers all four tabs, and each chip label comes from its own string
            // resource.
            MediaViewerRules.Tab.entries.forEach { tab ->
                val label = stringResource(
                    when (tab) {
                        MediaViewerRules.Tab.PHOTOS -> R.string.media_chip_photos
                        MediaViewerRules.Tab.VIDEOS -> R.string.media_chip_videos
                        MediaViewerRules.Tab.FILES -> R.string.media_chip_files
                        MediaViewerRules.Tab.LINKS -> R.string.media_chip_links
                    }
                )
                // The selected chip uses the highlight fill with its matching content colour; the
                // others use the raised fill.
                val selected = tab == selectedTab.value
                val containerColor = if (selected) ViewerBrass else ViewerRaised
                val contentColor = if (selected) ViewerOnBrass else ViewerText
                val shape = RoundedCornerShape(24.dp)
                // At least 48 dp tall, and selectable with the Tab role, so accessibility services
                // announce the selection state.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .clip(shape)
                        .selectable(
                            selected = selected,
                            onClick = { selectedTab.value = tab },
                            role = Role.Tab
                        ),
                    shape = shape,
                    color = containerColor
                ) {
                    Box(
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // One line per label, cut with an ellipsis on narrow screens.
                        Text(
                            text = label,
                            color = contentColor,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}

/**
 * A square gallery tile showing a thumbnail, with a duration badge for videos; the whole tile is
 * one button whose label says whether it plays a video or views a photo.
 */
@Composable
internal fun GalleryTile(entry: ChatEntry, onOpen: () -> Unit) {
    val attachment = entry.attachment ?: return
    // rememberDecodedBitmap is called with the thumbnail JPEG and 360.
    val thumbnail = rememberDecodedBitmap(attachment.thumbnailJpeg, 360)
    val label = stringResource(
        if (attachment.isVideo) R.string.chat_media_play_video else R.string.chat_media_view_photo,
    )
    // The same label serves as the click label and as the content description, so the thumbnail
    // image itself carries no description.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(4.dp))
            .background(ViewerSurface)
            .clickable(role = Role.Button, onClickLabel = label, onClick = onOpen)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.TopStart,
    ) {
        // Cropped to fill the square; without a thumbnail the plain tile background shows.
        thumbnail?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        if (attachment.isVideo) {
            // A video with no known duration shows only the play symbol.
            val durationMs = attachment.durationMs
            // Shown as minutes:seconds; minutes are not wrapped into hours.
            val duration = if (durationMs != null) {
                // For example, 125000 ms gives 2 minutes and 125 % 60 = 5 seconds, shown as
                // "2:05".
                String.format("%d:%02d", durationMs / 60_000, durationMs / 1_000 % 60)
            } else {
                ""
            }
            // A badge in the bottom corner with white text on a dark translucent pill, readable
            // over any thumbnail.
            Text(
                text = "▶ $duration",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(4.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
internal fun ProvideChatMedia(
    media: ChatMediaContext,
    content: @Composable () -> Unit,
) {
    // Everything inside content can read this chat's media context through LocalChatMedia.
    CompositionLocalProvider(LocalChatMedia provides media, content = content)
}

/**
 * Replaces any custom actions on the node with this one action, whose handler runs function and
 * reports the action as handled.
 */
private fun customAction(s: String, function: () -> Unit, semantics: SemanticsPropertyReceiver) {
    semantics.customActions = listOf(
        CustomAccessibilityAction(s) {
            function()
            true
        },
    )
}

/**
 * Selects the given gallery tab.
 */
private fun selectGalleryTab(tab: MediaViewerRules.Tab, state: MutableState<MediaViewerRules.Tab>) {
    setGalleryTab(state, tab)
}

private fun closeGalleryEntry(function: () -> Unit, state: MutableState<ChatEntry?>) {
    // The entry is cleared before function runs, the same order the file viewer's open action
    // uses.
    setGalleryEntry(state, null)
    function()
}

/**
 * Writes a String state.
 */
private fun setBottomText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writes a Bitmap state.
 */
private fun setPhotoBitmap(state: MutableState<Bitmap?>, bitmap: Bitmap?) {
    state.value = bitmap
}

/**
 * Writes a photo's raw byte state.
 */
private fun setPhotoBytes(state: MutableState<ByteArray?>, bs: ByteArray?) {
    state.value = bs
}

/**
 * Writes a video's byte state.
 */
private fun setVideoBytes(state: MutableState<ByteArray?>, bs: ByteArray?) {
    state.value = bs
}

/**
 * Writes an Int state.
 */
private fun setVideoPosition(state: MutableIntState, i: Int) {
    state.intValue = i
}

/**
 * Writes a Float state.
 */
private fun setVideoProgress(state: MutableFloatState, f: Float) {
    state.floatValue = f
}

/**
 * Writes the selected gallery tab.
 */
private fun setGalleryTab(state: MutableState<MediaViewerRules.Tab>, tab: MediaViewerRules.Tab) {
    state.value = tab
}

/**
 * Writes a String state.
 */
private fun setGallerySearch(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writes the pending gallery entry.
 */
private fun setGalleryEntry(state: MutableState<ChatEntry?>, entry: ChatEntry?) {
    state.value = entry
}

/* ═══════════════════════════════ FULLSCREEN VIEWER ═══════════════════════════════ */

@Composable
internal fun ChatMediaViewerBox(
    swipeOffset: Animatable<Float, AnimationVector1D>,
    dismissDistancePx: Float,
    closeLabel: String,
    onClose: () -> Unit,
    scope: CoroutineScope,
    dismissEnabled: Boolean,
    zoomedState: MutableState<Boolean>,
    items: List<ChatEntry>,
    pagerState: PagerState,
    context: ChatMediaContext,
    entry: ChatEntry,
    playingState: MutableState<Boolean>,
    chromeVisibleState: MutableState<Boolean>,
) {
    // The backdrop fades out as the page is dragged away, but never below 30 %.
    val dragFade = (1f - swipeOffset.value / (3f * dismissDistancePx)).coerceIn(0.3f, 1f)

    // For example, with a 330 px dismiss distance a 495 px drag gives 1 − 495/990 = 0.5 opacity.
    // Dragging upward makes the offset negative and the value above 1, which is clamped to full
    // opacity.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ViewerBackground.copy(alpha = dragFade))
            .semantics {
                // Gives accessibility users a close action on the viewer root, since the swipe
                // gesture may be off.
                customActions = listOf(CustomAccessibilityAction(closeLabel) {
                    onClose()
                    true
                })
            }
            // Swipe-to-dismiss is re-keyed on the zoom state so a zoomed photo keeps its own gestures.
            .pointerInput(zoomedState.value) {
                // While zoomed, no drag detector is installed, so vertical drags reach the photo
                // for panning.
                if (zoomedState.value) return@pointerInput
                // While dismiss is off, the page still follows the finger, but onDragEnd always
                // springs it back to 0.
                detectVerticalDragGestures(
                    onDragEnd = {
                        scope.launch {
                            // Only drags beyond the dismiss distance in either direction close the
                            // viewer; shorter ones animate back to 0.
                            if (dismissEnabled && abs(swipeOffset.value) > dismissDistancePx) {
                                onClose()
                            } else {
                                swipeOffset.animateTo(0f)
                            }
                        }
                    },
                    onDragCancel = {
                        scope.launch { swipeOffset.animateTo(0f) }
                    },
                ) { change, dragAmount ->
                    change.consume()
                    // Each drag step is added to the offset. Steps are launched separately, so
                    // each one builds on the offset as it stands when its launched block runs.
                    scope.launch { swipeOffset.snapTo(swipeOffset.value + dragAmount) }
                }
            },
    ) {
        // The pager moves vertically with the drag offset. Horizontal paging is off while zoomed
        // or when there is only one item.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { translationY = swipeOffset.value },
            userScrollEnabled = !zoomedState.value && items.size > 1,
            key = { i ->
                items.getOrNull(i)?.attachment?.id ?: i.toString()
            },
        ) { page ->
            val item = items.getOrNull(page) ?: return@HorizontalPager
            // Items without an attachment leave their page empty.
            val attachment = item.attachment ?: return@HorizontalPager
            // Only the current page plays, keeps its decoded data and reports zoom; the other
            // pages reset themselves when they receive false.
            val isCurrent = page == pagerState.currentPage
            if (attachment.isVideo) {
                // Video pages receive the shared mute flag and flip it on toggle, so the choice
                // carries over to the next video.
                ViewerVideoPage(
                    item,
                    isCurrent,
                    playingState.value,
                    chromeVisibleState.value,
                    { playingState.value = !playingState.value },
                    { chromeVisibleState.value = !chromeVisibleState.value },
                )
            } else {
                // Only the current page may set the shared zoom flag, so a neighbouring page
                // resetting its scale cannot unlock paging while the user is zoomed.
                ViewerPhotoPage(
                    item,
                    isCurrent,
                    { zoomed -> if (isCurrent) zoomedState.value = zoomed },
                    { chromeVisibleState.value = !chromeVisibleState.value },
                )
            }
        }

        // The caption and the bottom bar are visible together while the chrome is on, and a tap on
        // a page toggles them.
        if (chromeVisibleState.value) {
            // The top caption shows the sender's name from the chat context and the entry's time,
            // on one line.
            Text(
                text = "${context.senderName(entry)} \u00b7 ${shortTime(entry.at)}",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .background(ViewerBackground.copy(alpha = 0.72f))
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                color = ViewerText,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
            // The bottom bar gets the page position only when there is more than one item; for
            // example, page index 2 of 5 items reads "3 / 5".
            ViewerBottom(
                context,
                entry,
                if (items.size > 1) "${pagerState.currentPage + 1} / ${items.size}" else null,
                onClose,
                Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}
