package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CropRect
import com.renvotro.midnightmessenger.signalpilot.EditorDocument
import com.renvotro.midnightmessenger.signalpilot.EditorFilters
import com.renvotro.midnightmessenger.signalpilot.EditorFonts
import com.renvotro.midnightmessenger.signalpilot.EditorGeometry
import com.renvotro.midnightmessenger.signalpilot.EditorLayer
import com.renvotro.midnightmessenger.signalpilot.LayerTransform
import com.renvotro.midnightmessenger.signalpilot.MediaStickers
import com.renvotro.midnightmessenger.signalpilot.Stroke
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The pen colours of the draw tool (ARGB). */
private val DRAW_COLORS = listOf(
    0xFFFFFFFF.toInt(), 0xFF000000.toInt(), 0xFFE53935.toInt(), 0xFFFFB300.toInt(),
    0xFF43A047.toInt(), 0xFF1E88E5.toInt(), 0xFF8E24AA.toInt(),
)

/** The emoji offered by the sticker tool. */
private val EDITOR_EMOJI = listOf("❤️", "😂", "😍", "🔥", "🌙", "✨", "🎉", "👍", "😮", "😢")

/**
 * The photo/video editor shown over a chosen item before it is sent or posted: a preview of the
 * edit with its tools under it. A photo can be cropped and turned, filtered, drawn on, written on,
 * stickered (emoji, stickers, GIFs, a place, a mention, the time) and have faces blurred; a video
 * can be trimmed (at most [maxVideoMs] long), muted and given a cover frame. Done exports the edit
 * and hands it to [onDone]; the close button or back hands nothing back ([onBack]).
 */
@Composable
fun MediaEditorDialog(media: PreparedMedia, maxVideoMs: Long, onDone: (PreparedMedia) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isVideo = media.mime.startsWith("video/")
    val doc = remember(media) { mutableStateOf(EditorDocument()) }
    val undo = remember(media) { mutableStateListOf<EditorDocument>() }
    val mode = remember { mutableStateOf(EditorMode.NONE) }
    val selected = remember { mutableStateOf<Int?>(null) }
    val dragging = remember { mutableStateOf(false) }
    val overTrash = remember { mutableStateOf(false) }
    val live = remember { mutableStateOf<Stroke?>(null) }
    val drawColor = remember { mutableIntStateOf(DRAW_COLORS[0]) }
    val drawWidth = remember { mutableFloatStateOf(0.012f) }
    val editingText = remember { mutableStateOf<EditorLayer.Text?>(null) }
    val exporting = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf("") }
    val gifError = remember { mutableStateOf<String?>(null) }
    val blurNote = remember { mutableStateOf<String?>(null) }
    val photo = remember(media) { mutableStateOf<Bitmap?>(null) }
    val thumb = remember(media) { mutableStateOf<Bitmap?>(null) }
    val videoInfo = remember(media) { mutableStateOf<Triple<Int, Int, Long>?>(null) }
    val videoFile = remember(media) { mutableStateOf<File?>(null) }
    val unreadable = stringResource(R.string.upd_file_unreadable)

    LaunchedEffect(media) {
        runCatching { loadMediaPreview(isVideo, context, media, videoInfo, videoFile, thumb, photo) }
            .onFailure { error.value = unreadable }
        // A video longer than the limit starts cut to its first maxVideoMs.
        val duration = videoInfo.value?.third ?: 0L
        if (isVideo && duration > maxVideoMs) doc.value = doc.value.copy(trimEndMs = maxVideoMs)
    }
    // Animated layers (GIFs, animated stickers, the clock) are redrawn every frame.
    var timeMs by remember { mutableLongStateOf(0L) }
    val animated = doc.value.isAnimated()
    LaunchedEffect(animated) {
        if (!animated) return@LaunchedEffect
        val start = withFrameMillis { it }
        while (true) withFrameMillis { timeMs = it - start }
    }
    val close = closeAction(onBack, exporting)

    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = false)) {
        // Back first closes an open tool, then the editor.
        BackHandler {
            if (mode.value != EditorMode.NONE) { mode.value = EditorMode.NONE; editingText.value = null } else close()
        }
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            EditorTopBar(isVideo, doc, undo, mode, selected, close)
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                EditorCanvas(
                    context, isVideo, doc, undo, mode, selected, dragging, overTrash, live,
                    drawColor, drawWidth, editingText, photo.value, videoInfo.value, videoFile.value, timeMs,
                )
                if (exporting.intValue != 0) CircularProgressIndicator(color = Color.White)
            }
            if (error.value.isNotEmpty()) Text(error.value, color = Color(0xFFFF8A80), modifier = Modifier.padding(horizontal = 16.dp))
            gifError.value?.let { Text(it, color = Color(0xFFFF8A80), modifier = Modifier.padding(horizontal = 16.dp)) }
            EditorToolPanel(
                context, scope, isVideo, media, doc, undo, mode, selected, drawColor, drawWidth, editingText,
                photo.value, videoInfo.value, maxVideoMs, gifError, blurNote,
            )
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                EditorModeRow(isVideo, mode, editingText, Modifier.weight(1f))
                Button(
                    onClick = finishAction(scope, exporting, videoFile, error, isVideo, media, context, onDone, doc),
                    enabled = exporting.intValue == 0 && (isVideo || photo.value != null),
                    content = ComposableSingletonsMediaEditorUiKt.doneText,
                )
            }
        }
    }
}

/** Close, undo, turn (photo) and, with a layer picked, move-behind and remove. */
@Composable
private fun EditorTopBar(
    isVideo: Boolean,
    doc: MutableState<EditorDocument>,
    undo: SnapshotStateList<EditorDocument>,
    mode: MutableState<EditorMode>,
    selected: MutableState<Int?>,
    close: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = close, content = ComposableSingletonsMediaEditorUiKt.closeIcon)
        Box(Modifier.weight(1f))
        val pick = selected.value?.let { doc.value.layer(it) }
        if (pick != null && mode.value == EditorMode.NONE) {
            IconButton(onClick = { commitEdit(undo, doc, doc.value.sendBackward(pick.id)) }, content = ComposableSingletonsMediaEditorUiKt.moveBehindIcon)
            IconButton(
                onClick = { commitEdit(undo, doc, doc.value.remove(pick.id)); selected.value = null },
                content = ComposableSingletonsMediaEditorUiKt.deleteIcon,
            )
        }
        if (!isVideo && mode.value == EditorMode.CROP) {
            IconButton(
                onClick = { commitEdit(undo, doc, doc.value.copy(quarterTurns = (doc.value.quarterTurns + 1) % 4, crop = CropRect.FULL)) },
                content = ComposableSingletonsMediaEditorUiKt.rotateIcon,
            )
        }
        if (undo.isNotEmpty()) {
            IconButton(onClick = { doc.value = undo.removeAt(undo.lastIndex) }, content = ComposableSingletonsMediaEditorUiKt.undoIcon)
        }
    }
}

/** The preview: the photo (or the muted looping video) with every edit drawn over it. */
@Composable
private fun EditorCanvas(
    context: Context,
    isVideo: Boolean,
    doc: MutableState<EditorDocument>,
    undo: SnapshotStateList<EditorDocument>,
    mode: MutableState<EditorMode>,
    selected: MutableState<Int?>,
    dragging: MutableState<Boolean>,
    overTrash: MutableState<Boolean>,
    live: MutableState<Stroke?>,
    drawColor: MutableState<Int>,
    drawWidth: MutableState<Float>,
    editingText: MutableState<EditorLayer.Text?>,
    photo: Bitmap?,
    videoInfo: Triple<Int, Int, Long>?,
    videoFile: File?,
    timeMs: Long,
) {
    val d = doc.value
    val aspect = when {
        photo != null -> {
            val (tw, th) = EditorGeometry.turned(photo.width, photo.height, d.quarterTurns)
            (d.crop.width * tw) / (d.crop.height * th).coerceAtLeast(1f)
        }
        videoInfo != null -> videoInfo.first.toFloat() / videoInfo.second.coerceAtLeast(1)
        else -> 1f
    }.coerceIn(0.2f, 5f)
    var box by remember { mutableStateOf(IntSize.Zero) }
    val gestures = remember(box, isVideo) {
        MediaEditorGestureHandler(
            box.width.toFloat().coerceAtLeast(1f), box.height.toFloat().coerceAtLeast(1f), isVideo, mode, live, doc, undo, doc,
            selected, dragging, overTrash, mode, drawColor, drawWidth, editingText,
        )
    }
    Box(
        Modifier
            .padding(8.dp)
            .aspectRatio(aspect)
            .onSizeChanged { box = it }
            .pointerInput(gestures) { with(gestures) { invoke() } }
            .then(if (mode.value == EditorMode.CROP && !isVideo) Modifier.pointerInput(box) { cropGestures(doc, undo) } else Modifier),
    ) {
        if (isVideo && videoFile != null) {
            val trimStart = remember(doc) { derivedStateOf { doc.value.trimStartMs } }
            val players = remember(videoFile) { arrayOfNulls<MediaPlayer>(1) }
            AndroidView(
                factory = { TextureView(it).apply { surfaceTextureListener = EditorVideoSurfaceListener(players, videoFile, trimStart) } },
                modifier = Modifier.matchParentSize(),
            )
            DisposableEffect(videoFile) { EditorVideoDisposable(this, players) }
        }
        Canvas(Modifier.matchParentSize()) {
            drawIntoCanvas { canvas ->
                val native = canvas.nativeCanvas
                if (photo != null) MediaArt.drawBase(native, photo, d, size.width, size.height)
                MediaArt.drawOverlay(context, native, d, size.width, size.height, timeMs)
                live.value?.let { MediaArt.drawStrokes(native, listOf(it), size.width, size.height) }
            }
        }
        if (dragging.value) {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp)
                    .size(48.dp)
                    .background(if (overTrash.value) Color(0xFFE53935) else Color(0x88000000), CircleShape),
                contentAlignment = Alignment.Center,
            ) { ComposableSingletonsMediaEditorUiKt.deleteIcon() }
        }
    }
}

/** Crop by pinching and dragging the framed photo; each gesture is one undo step. */
private suspend fun PointerInputScope.cropGestures(doc: MutableState<EditorDocument>, undo: SnapshotStateList<EditorDocument>) {
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        val base = doc.value
        val w = size.width.toFloat().coerceAtLeast(1f)
        val h = size.height.toFloat().coerceAtLeast(1f)
        do {
            val ev = awaitPointerEvent()
            val zoom = ev.calculateZoom()
            val pan = ev.calculatePan()
            val centroid = ev.calculateCentroid()
            if ((zoom != 1f || pan != Offset.Zero) && centroid.isSpecified) {
                val d = doc.value
                val fx = d.crop.left + centroid.x / w * d.crop.width
                val fy = d.crop.top + centroid.y / h * d.crop.height
                val crop = d.crop.zoomed(zoom, fx, fy).let { it.panned(-pan.x / w * it.width, -pan.y / h * it.height) }
                doc.value = d.copy(crop = crop)
                ev.changes.forEach { it.consume() }
            }
        } while (ev.changes.any { it.pressed })
        val moved = doc.value
        doc.value = base
        commitEdit(undo, doc, moved)
    }
}

/** The tools: one button per mode the media allows. */
@Composable
private fun EditorModeRow(
    isVideo: Boolean,
    mode: MutableState<EditorMode>,
    editingText: MutableState<EditorLayer.Text?>,
    modifier: Modifier,
) {
    val modes = if (isVideo) {
        listOf(EditorMode.TRIM to R.string.editor_trim, EditorMode.COVER to R.string.editor_cover)
    } else {
        listOf(
            EditorMode.CROP to R.string.editor_crop, EditorMode.FILTER to R.string.editor_filter,
            EditorMode.DRAW to R.string.editor_draw, EditorMode.TEXT to R.string.editor_text,
            EditorMode.STICKERS to R.string.editor_stickers, EditorMode.BLUR to R.string.editor_blur,
        )
    }
    Row(modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        modes.forEach { (m, label) ->
            FilterChip(
                selected = mode.value == m,
                onClick = {
                    editingText.value = null
                    mode.value = if (mode.value == m) EditorMode.NONE else m
                },
                label = { Text(stringResource(label), color = Color.White) },
            )
        }
    }
}

/** The open tool's controls. */
@Composable
private fun EditorToolPanel(
    context: Context,
    scope: CoroutineScope,
    isVideo: Boolean,
    media: PreparedMedia,
    doc: MutableState<EditorDocument>,
    undo: SnapshotStateList<EditorDocument>,
    mode: MutableState<EditorMode>,
    selected: MutableState<Int?>,
    drawColor: MutableState<Int>,
    drawWidth: MutableState<Float>,
    editingText: MutableState<EditorLayer.Text?>,
    photo: Bitmap?,
    videoInfo: Triple<Int, Int, Long>?,
    maxVideoMs: Long,
    gifError: MutableState<String?>,
    blurNote: MutableState<String?>,
) {
    val d = doc.value
    Column(Modifier.fillMaxWidth().heightIn(max = 280.dp).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when (mode.value) {
            EditorMode.CROP -> TextButton(
                onClick = { commitEdit(undo, doc, d.copy(crop = CropRect.FULL, quarterTurns = 0)) },
                content = ComposableSingletonsMediaEditorUiKt.resetText,
            )
            EditorMode.FILTER -> {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    EditorFilters.ALL.forEach { f ->
                        FilterChip(
                            selected = d.filter == f.id,
                            onClick = { commitEdit(undo, doc, d.copy(filter = f.id)) },
                            label = { Text(f.label, color = Color.White) },
                        )
                    }
                }
                if (d.filter != EditorFilters.NONE) {
                    Slider(value = d.filterStrength, onValueChange = { doc.value = doc.value.copy(filterStrength = it) })
                }
            }
            EditorMode.DRAW -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DRAW_COLORS.forEach { c ->
                        Box(
                            Modifier
                                .size(28.dp)
                                .background(Color(c), CircleShape)
                                .border(if (drawColor.value == c) 3.dp else 1.dp, Color.White, CircleShape)
                                .clickable { drawColor.value = c },
                        )
                    }
                }
                Slider(value = drawWidth.value, onValueChange = { drawWidth.value = it }, valueRange = 0.004f..0.05f)
            }
            EditorMode.TEXT -> EditorTextTool(doc, undo, mode, selected, editingText)
            EditorMode.STICKERS -> EditorStickerTool(context, scope, doc, undo, mode, gifError)
            EditorMode.BLUR -> {
                blurNote.value?.let { Text(it, color = Color.White) }
                if (photo != null) {
                    OutlinedButton(
                        onClick = { scope.launch { applyFaceBlur(context, blurNote, photo, doc, undo) } },
                        content = ComposableSingletonsMediaEditorUiKt.findFacesText,
                    )
                }
            }
            EditorMode.TRIM -> {
                val duration = videoInfo?.third ?: media.durationMs ?: 0L
                if (duration > 0) {
                    val end = (d.trimEndMs ?: duration).coerceAtMost(duration)
                    RangeSlider(
                        value = d.trimStartMs.toFloat()..end.toFloat(),
                        onValueChange = { r ->
                            var start = r.start.toLong()
                            var stop = r.endInclusive.toLong()
                            // The kept span never passes the limit: the moved end drags the other.
                            if (stop - start > maxVideoMs) {
                                if (start != d.trimStartMs) stop = start + maxVideoMs else start = stop - maxVideoMs
                            }
                            doc.value = doc.value.copy(trimStartMs = start, trimEndMs = stop)
                        },
                        valueRange = 0f..duration.toFloat(),
                    )
                    Text(formatSpan(end - d.trimStartMs), color = Color.White)
                }
                IconButton(onClick = { commitEdit(undo, doc, d.copy(muted = !d.muted)) }) {
                    Icon(
                        if (d.muted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                        contentDescription = stringResource(R.string.upd_mute_or_unmute),
                        tint = Color.White,
                    )
                }
            }
            EditorMode.COVER -> {
                val duration = videoInfo?.third ?: media.durationMs ?: 0L
                if (duration > 0) {
                    val end = (d.trimEndMs ?: duration).coerceAtMost(duration)
                    val at = d.coverWithin(duration)
                    Slider(
                        value = at.toFloat(),
                        onValueChange = { doc.value = doc.value.copy(coverMs = it.toLong()) },
                        valueRange = d.trimStartMs.toFloat()..end.toFloat().coerceAtLeast(d.trimStartMs + 1f),
                    )
                    Text(formatSpan(at), color = Color.White)
                }
            }
            EditorMode.NONE -> Unit
        }
    }
}

/** Typing a text layer, new or reopened by a tap, with its font. */
@Composable
private fun EditorTextTool(
    doc: MutableState<EditorDocument>,
    undo: SnapshotStateList<EditorDocument>,
    mode: MutableState<EditorMode>,
    selected: MutableState<Int?>,
    editingText: MutableState<EditorLayer.Text?>,
) {
    val editing = editingText.value
    var text by remember(editing) { mutableStateOf(editing?.text ?: "") }
    var font by remember(editing) { mutableStateOf(editing?.font ?: EditorFonts.SANS) }
    OutlinedTextField(text, { text = it.take(EditorDocument.MAX_TEXT) }, modifier = Modifier.fillMaxWidth())
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        EditorFonts.ALL.forEach { f ->
            FilterChip(selected = font == f, onClick = { font = f }, label = { Text(EditorFonts.LABELS[f] ?: f, color = Color.White) })
        }
    }
    Button(
        enabled = text.isNotBlank(),
        onClick = {
            val d = doc.value
            val next = if (editing != null) {
                d.update(editing.id) { (it as? EditorLayer.Text)?.copy(text = text.trim(), font = font) ?: it }
            } else {
                val id = d.nextId()
                selected.value = id
                d.add(EditorLayer.Text(id, LayerTransform(), text.trim(), font))
            }
            commitEdit(undo, doc, next)
            editingText.value = null
            mode.value = EditorMode.NONE
        },
        content = ComposableSingletonsMediaEditorUiKt.doneText,
    )
}

/** Emoji, stickers, GIFs, a place, a mention of a contact, and the time. */
@Composable
private fun EditorStickerTool(
    context: Context,
    scope: CoroutineScope,
    doc: MutableState<EditorDocument>,
    undo: SnapshotStateList<EditorDocument>,
    mode: MutableState<EditorMode>,
    gifError: MutableState<String?>,
) {
    fun place(layer: (Int) -> EditorLayer) {
        commitEdit(undo, doc, doc.value.add(layer(doc.value.nextId())))
        mode.value = EditorMode.NONE
    }
    var gifs by remember { mutableStateOf(false) }
    if (gifs) {
        Box(Modifier.heightIn(max = 260.dp)) {
            GifPanel(SignalMessaging.gifSearch(), onPick = { gif ->
                gifError.value = null
                scope.launch { insertGif(context, SignalMessaging.gifSearch(), gif, doc, undo, mode, gifError) }
            }, dark = true)
        }
        return
    }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            EDITOR_EMOJI.forEach { e ->
                Text(e, modifier = Modifier.clickable { place { id -> EditorLayer.Emoji(id, LayerTransform(), e) } }.padding(4.dp))
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            MediaStickers.ALL.forEach { id ->
                Canvas(Modifier.size(48.dp).clickable { place { n -> EditorLayer.Sticker(n, LayerTransform(), id) } }) {
                    drawIntoCanvas { MediaArt.drawSticker(context, it.nativeCanvas, id, size.minDimension, 400L, still = true) }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { gifs = true }) { Text(stringResource(R.string.editor_gif), color = Color.White) }
            OutlinedButton(onClick = {
                val now = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                place { id -> EditorLayer.Clock(id, LayerTransform(), now) }
            }) { Text(stringResource(R.string.editor_clock), color = Color.White) }
        }
        var placeName by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(placeName, { placeName = it.take(60) }, label = ComposableSingletonsMediaEditorUiKt.neighbourhoodText, singleLine = true, modifier = Modifier.weight(1f))
            TextButton(
                enabled = placeName.isNotBlank(),
                onClick = { place { id -> EditorLayer.Place(id, LayerTransform(), placeName.trim()) } },
                content = ComposableSingletonsMediaEditorUiKt.addPlaceText,
            )
        }
        var who by remember { mutableStateOf("") }
        OutlinedTextField(who, { who = it.take(40) }, label = ComposableSingletonsMediaEditorUiKt.findContactText, singleLine = true, modifier = Modifier.fillMaxWidth())
        if (who.isNotBlank()) {
            val q = who.trim().removePrefix("@")
            val matches = remember(q) {
                SignalMessaging.contactList().filter { it.username != null && contactTitle(it, true).contains(q, ignoreCase = true) }.take(6)
            }
            LazyColumn(Modifier.heightIn(max = 160.dp)) {
                items(matches, key = { it.accountId }) { c ->
                    Text(
                        contactTitle(c, true),
                        color = Color.White,
                        modifier = Modifier.fillMaxWidth().clickable { place { id -> EditorLayer.Mention(id, LayerTransform(), c.username!!) } }.padding(8.dp),
                    )
                }
            }
        }
    }
}

private fun formatSpan(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

/** Makes [next] the document, keeping the one before as an undo step (at most 50 are kept). */
internal fun commitEdit(undo: SnapshotStateList<EditorDocument>, docState: MutableState<EditorDocument>, next: EditorDocument) {
    if (next == docState.value) return
    undo.add(docState.value)
    if (undo.size > 50) undo.removeAt(0)
    docState.value = next
}

/**
 * Done: exports the edit (the photo with the document drawn in, or the trimmed video with its
 * cover) and hands it to [onDone]; a failure shows its reason and the editor stays open.
 */
internal fun finishDialog(
    scope: CoroutineScope,
    exportingState: MutableState<Int>,
    videoFileState: MutableState<File?>,
    errorState: MutableState<String>,
    isVideo: Boolean,
    media: PreparedMedia,
    context: Context,
    onDone: (PreparedMedia) -> Unit,
    docState: MutableState<EditorDocument>,
) {
    if (exportingState.value != 0) return
    exportingState.value = 1
    errorState.value = ""
    scope.launch {
        val out = runCatching {
            if (isVideo) {
                val file = videoFileState.value ?: MediaEditorExport.videoFile(context, media).also { videoFileState.value = it }
                exportWithCover(media, file, docState)
            } else {
                exportPhoto(context, media, docState)
            }
        }
        exportingState.value = 0
        out.onSuccess(onDone).onFailure {
            errorState.value = (it as? MediaRejected)?.message ?: context.getString(R.string.compose_edit_failed)
        }
    }
}

/** Close: leaves the editor without a result; an export still running is dropped with it. */
internal fun closeDialog(onCancel: () -> Unit, exportingState: MutableState<Int>) {
    exportingState.value = 0
    onCancel()
}
