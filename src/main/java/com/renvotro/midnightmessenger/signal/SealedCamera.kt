/*
 * Implements a camera inside the composer whose captures are kept in memory rather than the
 * gallery. A remembered PreparedMedia is the hub of the screen. While it is null, the camera stage
 * is shown. Once it is set, a review bitmap is decoded from it, and retake, face blur, save and
 * send all act on it. Blurring replaces it with an edited copy, and the review bitmap is decoded
 * again. Notes and errors from every path share one line drawn over the screen.
 */
package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.EditorDocument
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberAppHaptic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A short alias for the object that supplies the buttons' content lambdas.
 */
private val Labels = ComposableSingletonsSealedCameraKt

/** The composer's camera button: opens [SealedCamera], whose capture goes out through [onSend]. */
@Composable
fun SealedCameraButton(onSend: suspend (PreparedMedia) -> String?) {
    // The camera dialog is composed only while open is true; its close callback resets the flag.
    var open by remember { mutableStateOf(false) }
    IconButton(onClick = { open = true }, content = Labels.`lambda$385617235`)
    if (open) SealedCamera(onSend, onClose = { open = false })
}

/**
 * The sealed camera: a capture never touches the gallery on its own. Take a photo or video (or
 * pick one), then retake it, blur the faces in a photo, save it to the gallery on purpose, or send
 * it through [onSend] (null = sent, else the problem, and the camera stays open).
 */
@Composable
fun SealedCamera(onSend: suspend (PreparedMedia) -> String?, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = rememberAppHaptic()
    // The current capture or pick; null means the camera stage is showing.
    val taken = remember { mutableStateOf<PreparedMedia?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    // These are holders so that the send and pick helpers can clear them when they finish.
    val sending = remember { mutableStateOf(false) }
    val picking = remember { mutableStateOf(false) }
    // The decoded review bitmap shown in the preview and used for face detection.
    var still by remember { mutableStateOf<Bitmap?>(null) }
    var blurring by remember { mutableStateOf(false) }
    // A cancelled pick returns null and changes nothing. Otherwise the picked item is loaded by
    // loadPickedMedia, which is given the capture, note and picking holders.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            picking.value = true
            scope.launch { loadPickedMedia(context, uri, taken, note, picking) }
        }
    }
    // Decoding runs on the Default dispatcher each time the capture changes, and a null capture
    // clears the bitmap. Until the new decode finishes, the previous bitmap stays in place.
    LaunchedEffect(taken.value) { still = taken.value?.let { withContext(Dispatchers.Default) { decodeReviewBitmap(it) } } }

    // Platform default width is turned off so the black camera surface can fill the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val media = taken.value
            // With no capture yet, the stage opens in photo mode with the rear camera and a
            // gallery shortcut. A successful capture clears any old note.
            if (media == null) {
                CameraStage(
                    mode = ComposeMode.PHOTO,
                    frontFirst = false,
                    onGallery = { gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                    onCaptured = { taken.value = it; note.value = null },
                    onError = { note.value = it },
                    look = null,
                    showGallery = true,
                )
            } else {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
                    still?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().weight(1f), contentScale = ContentScale.Fit) }
                    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                        // Retake drops both the capture and the note, which returns the screen to
                        // the camera stage.
                        TextButton(onClick = { taken.value = null; note.value = null }, content = Labels.`lambda$1822610881`)
                        // Face blur is offered only for images.
                        if (media.mime.startsWith("image/")) {
                            TextButton(enabled = !blurring, onClick = {
                                blurring = true
                                scope.launch {
                                    // Each face found becomes a blur region, drawn into the photo.
                                    val blurred = runCatching {
                                        // Faces are searched in the decoded review bitmap; if
                                        // there is none yet, the attempt fails with an error and
                                        // shows the generic edit failure.
                                        val source = still ?: error("no photo")
                                        val faces = withContext(Dispatchers.Default) { MediaArt.findFaces(source, EditorDocument()) }
                                        // When no faces are found, the result is null, so the
                                        // capture stays as it is and no note is shown.
                                        if (faces.isEmpty()) null else MediaEditorExport.photo(context, media, EditorDocument(blurs = faces))
                                    }
                                    blurred.getOrNull()?.let { taken.value = it }
                                    // A MediaRejected error shows its own message; any other
                                    // failure shows the generic edit-failed text.
                                    blurred.exceptionOrNull()?.let { note.value = (it as? MediaRejected)?.message ?: context.getString(R.string.compose_edit_failed) }
                                    blurring = false
                                }
                            }, content = Labels.`lambda$-1987027044`)
                        }
                        // Saving to the gallery happens only through this button, and
                        // saveCapturedMedia handles it with the note holder for feedback.
                        TextButton(onClick = { scope.launch { saveCapturedMedia(context, haptic, media, note) } }, content = Labels.`lambda$-721979245`)
                        // The send button is disabled while a send runs. sendCapturedMedia gets
                        // onClose and the sending and note holders, so the camera can close or
                        // show the problem.
                        Button(enabled = !sending.value, onClick = {
                            sending.value = true
                            scope.launch { sendCapturedMedia(onSend, media, haptic, onClose, sending, note) }
                        }, content = Labels.`lambda$1011204516`)
                    }
                }
            }
            // The close button comes after the content in the Box, so it is drawn on top of both
            // the stage and the preview.
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart).padding(8.dp), content = Labels.`lambda$-1533623997`)
            // The note is drawn last, over everything else, in white at the top centre.
            note.value?.let {
                Text(it, color = Color.White, fontSize = AppType.bodySmall, modifier = Modifier.align(Alignment.TopCenter).padding(top = 20.dp))
            }
        }
    }
}
