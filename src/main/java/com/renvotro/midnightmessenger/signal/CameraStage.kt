/*
 * Shows a live CameraX viewfinder under a round shutter and turns taps and holds on it into photo
 * captures or video recordings. Until camera permission is granted it shows only a permission
 * button and an optional gallery button. Once granted, one effect binds the preview, still capture
 * and video capture use cases to the lifecycle, and rebinds them whenever the lens is flipped.
 * `busy` and `recording` are shared by the shutter, the flip button and the capture callbacks, so
 * the shutter is blocked while a photo is processed and a tap stops a running recording.
 */
package com.renvotro.midnightmessenger.signal

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.StringRes
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.PermissionKind
import com.renvotro.midnightmessenger.ui.rememberPermissionsAsk
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the camera and composer make: a photo, a video, or a text card. */
enum class ComposeMode(@StringRes val labelRes: Int) {
    PHOTO(R.string.sigb_mode_photo),
    VIDEO(R.string.sigb_mode_video),
    TEXT(R.string.sigb_mode_text),
}

/**
 * The live camera: a full-size viewfinder with the shutter under it. A tap takes a photo (in
 * [ComposeMode.VIDEO] a tap starts and stops a recording); holding the shutter records for as long
 * as it is held, up to [CameraLooks.MAX_VIDEO_MS]. Photos get the [look] (else the one chosen in
 * settings). Each finished capture goes to [onCaptured]; a failure's text to [onError]. Without
 * camera permission it asks for it, and [showGallery] adds the gallery button ([onGallery]).
 */
@SuppressLint("MissingPermission")
@Composable
fun CameraStage(
    mode: ComposeMode,
    frontFirst: Boolean,
    onGallery: () -> Unit,
    onCaptured: (PreparedMedia) -> Unit,
    onError: (String) -> Unit,
    look: CameraLooks.Look?,
    showGallery: Boolean,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Read once when the stage first composes; after that only the permission callback below
    // updates it.
    var granted by remember { mutableStateOf(granted(context, Manifest.permission.CAMERA)) }
    // The request covers the camera and the microphone, but only the camera result decides whether
    // the viewfinder opens; the microphone is checked again each time a recording starts.
    val ask = rememberPermissionsAsk(PermissionKind.CAMERA_MIC) { granted = granted(context, Manifest.permission.CAMERA) }
    // Without the camera none of the state or use cases below are created; they first appear on
    // the recomposition after permission is granted.
    if (!granted) {
        Column(
            Modifier.fillMaxSize().background(Color.Black),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Button(
                onClick = { ask.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) },
                content = ComposableSingletonsSealedCameraKt.`lambda$-2121750488`,
            )
            if (showGallery) TextButton(onClick = onGallery, content = ComposableSingletonsSealedCameraKt.`lambda$933852330`)
        }
        return
    }
    // The camera callbacks and the recording's Finalize listener outlive a single composition, so
    // they call through these wrappers to reach the latest onCaptured and onError.
    val captured by rememberUpdatedState(onCaptured)
    val failed by rememberUpdatedState(onError)
    // Seeded from frontFirst only once; later changes to frontFirst are ignored, and after that
    // only the flip button changes it.
    var front by remember { mutableStateOf(frontFirst) }
    // Kept as a state object rather than a delegate so the photo and video handlers can be given
    // the object itself.
    val busy = remember { mutableStateOf(false) }
    // Held both as the object, for the disposal effect, and as a delegated var, for the shutter
    // logic.
    val recordingState = remember { mutableStateOf<Recording?>(null) }
    var recording by recordingState
    // A recording still running when the stage leaves is stopped.
    DisposableEffect(Unit) { RecordingDisposableEffect(this, recordingState) }
    // Precedence: the look passed in, then the one stored in settings, then the default. For
    // example, with look = null and nothing stored, photos get CameraLooks.DEFAULT.
    val chosen = look ?: CameraLookStore.look(context) ?: CameraLooks.DEFAULT
    // These are remembered once, so a lens flip rebinds the same preview view, capture and
    // recorder instances.
    val previewView = remember { PreviewView(context) }
    val imageCapture = remember { ImageCapture.Builder().build() }
    val recorder = remember { Recorder.Builder().build() }
    val videoCapture = remember { VideoCapture.withOutput(recorder) }
    val providerFuture = remember { ProcessCameraProvider.getInstance(context) }
    DisposableEffect(providerFuture) { CameraUnbindEffect(providerFuture, this) }
    // Keyed on `front`, so flipping the lens cancels this effect and runs it again with the other
    // selector.
    LaunchedEffect(front, lifecycleOwner) {
        // get() blocks until the provider is ready, so it runs on the IO dispatcher; any exception
        // becomes null.
        val provider = runCatching { withContext(Dispatchers.IO) { providerFuture.get() } }.getOrNull()
        if (provider == null) {
            failed(context.getString(R.string.sigb_camera_unavailable))
            return@LaunchedEffect
        }
        // Clears the previous binding so the newly selected lens can take the use cases.
        provider.unbindAll()
        val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
        // If both attempts to bind throw, only the camera-unavailable message is reported.
        val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        // Photo and video share one session, so a hold can record from the photo mode too; a
        // camera that can't run all three falls back to photos only.
        runCatching { provider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture, videoCapture) }
            .recoverCatching { provider.unbindAll(); provider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture) }
            .onFailure { failed(context.getString(R.string.sigb_camera_unavailable)) }
    }

    // Marks the stage busy before capturing. The error path clears busy here, and the success path
    // passes busy on to handleCapturedPhoto.
    fun takePhoto() {
        busy.value = true
        imageCapture.takePicture(
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    // If conversion fails, a null bitmap is passed on rather than the callback
                    // throwing.
                    val bitmap = runCatching { image.toBitmap() }.getOrNull()
                    // Read before close(), because an ImageProxy must not be used after it is
                    // closed.
                    val rotation = image.imageInfo.rotationDegrees
                    image.close()
                    // Passes the current lens and look so that processing can run off the
                    // callback, inside the composable's scope.
                    scope.launch { handleCapturedPhoto(bitmap, captured, failed, context, rotation, front, chosen, busy) }
                }

                override fun onError(exception: ImageCaptureException) {
                    busy.value = false
                    failed(context.getString(R.string.upd_photo_failed))
                }
            },
        )
    }

    // Guards against a second start, for example a hold that begins while a tapped recording is
    // already running.
    fun startVideo() {
        if (recording != null) return
        // Each recording gets its own file in the cache directory, named by the current time in
        // milliseconds.
        val file = File(context.cacheDir, "camera-${System.currentTimeMillis()}.mp4")
        val options = FileOutputOptions.Builder(file).setDurationLimitMillis(CameraLooks.MAX_VIDEO_MS).build()
        val pending = recorder.prepareRecording(context, options as FileOutputOptions)
        // Sound is recorded only if the microphone was granted; otherwise the video is silent.
        val withSound = if (granted(context, Manifest.permission.RECORD_AUDIO)) pending.withAudioEnabled() else pending
        // If start throws, the failure message is shown and `recording` stays null.
        recording = runCatching {
            withSound.start(ContextCompat.getMainExecutor(context)) { event ->
                if (event is VideoRecordEvent.Finalize) {
                    recording = null
                    scope.launch { VideoFinalizeHandler(event, context, file, busy, captured, failed).handle() }
                }
            }
        }.getOrElse {
            failed(context.getString(R.string.upd_video_failed))
            null
        }
    }

    // Only asks the recording to stop; cleanup and hand-off happen when its Finalize event
    // arrives.
    fun stopVideo() {
        recording?.stop()
    }

    // The gesture loop is keyed on mode only, so it reads this updated state to see the current
    // busy flag without restarting.
    val shutterEnabled = rememberUpdatedState(!busy.value)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp)
                .size(76.dp)
                .clip(CircleShape)
                .background(if (recording != null) Color(0xFFD33A2C) else Color.White.copy(alpha = 0.9f))
                .border(4.dp, Color.White, CircleShape)
                .pointerInput(mode) {
                    // The loop restarts when mode changes, so the tap branch below always sees the
                    // current mode.
                    awaitEachGesture {
                        // Tap: a running recording is stopped; otherwise VIDEO mode starts a
                        // recording and any other mode takes a photo. A hold records from any mode
                        // and stops on release.
                        handleShutterGestures(
                            latestEnabled = shutterEnabled,
                            onTap = {
                                when {
                                    recording != null -> stopVideo()
                                    mode == ComposeMode.VIDEO -> startVideo()
                                    else -> takePhoto()
                                }
                            },
                            onHoldStart = { startVideo() },
                            onHoldEnd = { stopVideo() },
                        )
                    }
                },
        )
        // Flipping is ignored while recording, because a flip reruns the binding effect, which
        // unbinds every use case.
        IconButton(
            onClick = { if (recording == null) front = !front },
            modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp),
            content = ComposableSingletonsSealedCameraKt.`lambda$-1057820936`,
        )
        if (showGallery) {
            IconButton(
                onClick = onGallery,
                modifier = Modifier.align(Alignment.BottomStart).padding(24.dp),
                content = ComposableSingletonsSealedCameraKt.`lambda$849509967`,
            )
        }
        // Shown while a capture is being processed; the shutter is disabled for the same time.
        if (busy.value) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
    }
}

/**
 * True only when the platform reports that the permission is granted.
 */
private fun granted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
