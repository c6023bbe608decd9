/*
 * Shows a received attachment full-screen inside the app. FileViewerDialog copies the attachment
 * bytes into a file under the viewer's cache directory on the IO dispatcher. Its state moves from
 * Loading to Ready or Failed, and the directory is purged when the dialog leaves composition or
 * the entry changes. FilePreview picks a renderer from FileViewerRules.preview; renderPdf,
 * DecodedImages and readTextPreview each run off the main thread. Handing the file to another app
 * goes through a FileProvider URI and a chooser. This is allowed only when canHandOff permits it
 * for the entry, and types flagged by isRisky need a confirmation first.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.AppType

/**
 * Used as the confirm label of the risky-type dialog below.
 */
private val fileViewerContinueButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_continue))
}

private val fileViewerCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}

/**
 * A received file, opened inside the app: its bytes go to a private cache file that is shown as a
 * PDF (page by page), a picture or text when the type allows, and can be handed to another app
 * ("Open with") — after a warning for risky types, and never for a disappearing message.
 * [onOpen] runs once it was handed off, [onDismiss] when the viewer closes; the cache is emptied
 * on leaving.
 */
@Composable
fun FileViewerDialog(entry: ChatEntry, onOpen: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val ref = entry.attachment
    val mime = ref?.mime ?: "application/octet-stream"
    // When the attachment has no name, the entry's caption is used as the title instead.
    val name = ref?.name ?: entry.caption
    var state by remember(entry) { mutableStateOf<FileState>(FileState.Loading) }
    var confirmRisky by remember { mutableStateOf(false) }
    LaunchedEffect(entry) {
        // A null from fetchToCache becomes Failed. Otherwise the written file moves the state to
        // Ready.
        state = withContext(Dispatchers.IO) { fetchToCache(context, entry) }?.let { FileState.Ready(it) } ?: FileState.Failed
    }
    DisposableEffect(entry) {
        // Purges the whole viewer directory, not just this file. It runs when the entry changes
        // and when the dialog leaves composition.
        onDispose { FileViewerRules.purge(File(context.cacheDir, FileViewerRules.CACHE_DIR)) }
    }
    // Hand-off depends only on whether the entry is disappearing. When it is not allowed, the
    // button is replaced by a note.
    val canHandOff = FileViewerRules.canHandOff(MediaViewerRules.disappearing(entry))
    fun handOff(file: File) {
        // The authority is the package name plus the suffix from FileViewerRules. FileProvider
        // resolves the URI only if a provider with that exact authority is declared.
        val uri = FileProvider.getUriForFile(context, context.packageName + FileViewerRules.AUTHORITY_SUFFIX, file)
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A failed start, such as no app handling the chooser, is swallowed. onOpen runs only when
        // startActivity returned normally.
        runCatching { context.startActivity(Intent.createChooser(view, null)) }.onSuccess { onOpen() }
    }
    // Turning off the platform default width lets the surface fill the whole screen instead of a
    // narrow dialog.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name ?: FileViewerRules.typeLabel(mime) ?: stringResource(R.string.file_generic), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) }
                }
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    when (val s = state) {
                        FileState.Loading -> CircularProgressIndicator()
                        FileState.Failed -> Text(stringResource(R.string.fmsg_unreadable), color = MaterialTheme.colorScheme.error)
                        is FileState.Ready -> FilePreview(s.file, mime)
                    }
                }
                val ready = state as? FileState.Ready
                if (canHandOff) {
                    // Disabled until the file is Ready. Risky types open the confirmation dialog,
                    // and other types are handed off at once.
                    Button(
                        enabled = ready != null,
                        onClick = { ready?.let { if (FileViewerRules.isRisky(mime, name)) confirmRisky = true else handOff(it.file) } },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.file_viewer_open_with)) }
                } else {
                    Text(stringResource(R.string.file_viewer_no_handoff), fontSize = AppType.bodySmall)
                }
            }
        }
    }
    if (confirmRisky) {
        AlertDialog(
            onDismissRequest = { confirmRisky = false },
            title = { Text(stringResource(R.string.file_viewer_risky_title)) },
            text = { Text(stringResource(R.string.file_viewer_risky_body)) },
            confirmButton = {
                TextButton(onClick = { confirmRisky = false; (state as? FileState.Ready)?.let { handOff(it.file) } }, content = fileViewerContinueButtonText)
            },
            dismissButton = { TextButton(onClick = { confirmRisky = false }, content = fileViewerCancelButtonText) },
        )
    }
}

/** The in-app preview of [file]: PDF pages, a picture, text, or a note that there is none. */
@Composable
private fun FilePreview(file: File, mime: String) {
    when (FileViewerRules.preview(mime)) {
        FileViewerRules.Preview.PDF -> {
            // Three results are possible here: null while rendering, an empty list when renderPdf
            // failed or found no pages, and otherwise the page bitmaps.
            var pages by remember(file) { mutableStateOf<List<Bitmap>?>(null) }
            LaunchedEffect(file) { pages = withContext(Dispatchers.IO) { renderPdf(file) } }
            val shown = pages
            when {
                shown == null -> CircularProgressIndicator()
                shown.isEmpty() -> Text(stringResource(R.string.fmsg_unreadable))
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each page is drawn full width on a white background and scaled by width, so
                    // tall pages scroll in the list.
                    items(shown) { page ->
                        Image(page.asImageBitmap(), null, Modifier.fillMaxWidth().background(Color.White), contentScale = ContentScale.FillWidth)
                    }
                }
            }
        }
        FileViewerRules.Preview.IMAGE -> {
            var bitmap by remember(file) { mutableStateOf<Bitmap?>(null) }
            var failed by remember(file) { mutableStateOf(false) }
            LaunchedEffect(file) {
                bitmap = withContext(Dispatchers.IO) { DecodedImages.decode(file.readBytes(), 2048) }
                // failed is set only after the decode returns. Until then, a null bitmap shows the
                // progress indicator.
                failed = bitmap == null
            }
            bitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                ?: if (failed) Text(stringResource(R.string.fmsg_unreadable)) else CircularProgressIndicator()
        }
        FileViewerRules.Preview.TEXT -> {
            var text by remember(file) { mutableStateOf<String?>(null) }
            LaunchedEffect(file) { text = withContext(Dispatchers.IO) { readTextPreview(file) } }
            val t = text
            when {
                t == null -> CircularProgressIndicator()
                // An empty file is told apart from one still loading: an empty string shows the
                // "empty" note, while null shows the spinner.
                t.isEmpty() -> Text(stringResource(R.string.file_empty))
                else -> Text(t, fontFamily = FontFamily.Monospace, fontSize = AppType.bodySmall, modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()))
            }
        }
        FileViewerRules.Preview.NONE -> Text(stringResource(R.string.file_viewer_no_preview))
    }
}

/** Writes the entry's attachment into the viewer's cache under a safe temporary name; null when it can't be had. */
private suspend fun fetchToCache(context: Context, entry: ChatEntry): File? {
    val ref = entry.attachment ?: return null
    val bytes = SignalMessaging.attachmentBytes(context, ref.id) ?: return null
    val dir = File(context.cacheDir, FileViewerRules.CACHE_DIR).apply { mkdirs() }
    // The on-disk name comes from tempName, not from the sender's file name. A null name means
    // nothing is written.
    val name = FileViewerRules.tempName(ref.id, ref.mime) ?: return null
    // writeBytes replaces any file of the same name left in the directory.
    return File(dir, name).apply { writeBytes(bytes) }
}

/** Renders the PDF's pages (at most [FileViewerRules.MAX_PDF_PAGES]) at screen width. */
private fun renderPdf(file: File): List<Bitmap> = runCatching {
    // Pages are opened one at a time and each is closed by use before the next, since PdfRenderer
    // allows only one open page. Any failure along the way gives an empty list.
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { pdf ->
            (0 until minOf(pdf.pageCount, FileViewerRules.MAX_PDF_PAGES)).map { i ->
                pdf.openPage(i).use { page ->
                    val width = 1080
                    // Width is fixed at 1080 px and height follows the page's aspect ratio. A
                    // 612×792 page gives 1080·792/612 = 1397.6, which becomes 1397.
                    // coerceAtLeast(1) keeps a zero-sized page from dividing by zero or creating
                    // an empty bitmap.
                    val height = (width.toFloat() * page.height / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                        // The bitmap is erased to white before rendering, because render draws the
                        // page onto the existing pixels, and areas the page leaves transparent
                        // would otherwise show through.
                        it.eraseColor(AndroidColor.WHITE)
                        page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
    }
}.getOrDefault(emptyList())
