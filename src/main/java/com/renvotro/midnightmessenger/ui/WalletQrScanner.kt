/*
 * Shows a dialog that scans a wallet address QR code with the back camera and passes the decoded
 * address to the caller. The camera permission state picks between an "Allow camera" button and a
 * live preview. A DisposableEffect binds a Preview and an ImageAnalysis use case to the lifecycle.
 * Each analyzed frame's first plane is copied into a packed byte array, decoded by
 * WalletQrInput.decode and mapped to an address for the asset. Results are posted back to the main
 * thread, where onAddress fires at most once per effect run. Disposal stops the analyzer, unbinds
 * the camera and shuts down the analysis thread.
 */
package com.renvotro.midnightmessenger.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.runtime.DisposableEffect
import com.renvotro.midnightmessenger.wallet.WalletQrInput
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@Composable
fun WalletQrScanner(asset: String, onAddress: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Seeded once from the current permission state; because remember has no keys, it changes
    // afterwards only through the permission callback below.
    var hasCamera by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    var error by remember { mutableStateOf<String?>(null) }
    // The callback flips hasCamera, which swaps the button for the preview and starts the camera
    // effect; a denial leaves the button and shows a paste hint.
    val permissionAsk = rememberPermissionAsk(PermissionKind.CAMERA_MIC) { granted ->
        hasCamera = granted
        if (!granted) error = "Camera access wasn't granted. You can still paste the address."
    }
    // The analyzer closure outlives recompositions, so it reads the latest onAddress through this
    // state instead of restarting the camera when the caller passes a new lambda.
    val currentOnAddress by rememberUpdatedState(onAddress)

    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        title = { Text("Scan $asset address") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    if (asset == "USDCx") {
                        "Cardano mainnet address only. Review the person and address after scanning."
                    } else {
                        "Main network address only. Review the person and address after scanning."
                    },
                )
                if (!hasCamera) {
                    MidnightButton(
                        onClick = { permissionAsk.launch(Manifest.permission.CAMERA) },
                    ) { Text("Allow camera") }
                } else {
                    // Remembered so the same view, and so the same effect key, survives
                    // recomposition; COMPATIBLE mode makes CameraX render through a TextureView.
                    val previewView = remember {
                        PreviewView(context).apply {
                            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                        }
                    }
                    AndroidView(
                        factory = { previewView },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 160.dp, max = 240.dp)
                            .aspectRatio(1.3f),
                    )
                    // Each run gets fresh flags: active turns false on dispose to stop late work,
                    // and handled guarantees a single delivery; a new asset restarts scanning with
                    // handled reset.
                    DisposableEffect(previewView, owner, asset) {
                        val active = AtomicBoolean(true)
                        val handled = AtomicBoolean(false)
                        // One thread runs frames one after another, so lastAnalysis is only ever
                        // touched from that thread.
                        val analysisExecutor = Executors.newSingleThreadExecutor()
                        val mainExecutor = ContextCompat.getMainExecutor(context)
                        val future = ProcessCameraProvider.getInstance(context)
                        val preview = Preview.Builder().build().also {
                            it.setSurfaceProvider(previewView.surfaceProvider)
                        }
                        // KEEP_ONLY_LATEST drops frames that arrive while one is still being
                        // analyzed, so the analysis queue never grows.
                        val analysis = ImageAnalysis.Builder()
                            .setTargetResolution(Size(640, 480))
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                        var lastAnalysis = 0L
                        analysis.setAnalyzer(analysisExecutor) { imageProxy ->
                            var data: ByteArray? = null
                            try {
                                val now = SystemClock.elapsedRealtime()
                                // Early returns still reach finally, so the frame is always
                                // closed. Throttle example: a frame at 1000 ms is processed, one
                                // at 1200 ms is skipped, and one at 1260 ms is processed. Frames
                                // wider or taller than 1920 are skipped to cap the copy size.
                                if (
                                    !active.get() ||
                                        handled.get() ||
                                        now - lastAnalysis < 250 ||
                                        imageProxy.width > 1920 ||
                                        imageProxy.height > 1920
                                ) {
                                    return@setAnalyzer
                                }
                                // The time is stamped before decoding, so the 250 ms gap counts
                                // from the start of each attempt.
                                lastAnalysis = now
                                val plane = imageProxy.planes[0]
                                val buffer = plane.buffer
                                // Strips row padding into one byte per pixel. For example, with
                                // width 640, rowStride 704 and pixelStride 1, pixel (row 2, column
                                // 5) is read at offset base+1413 and stored at index 1285. The
                                // absolute get leaves the buffer position unchanged.
                                data = ByteArray(imageProxy.width * imageProxy.height)
                                val baseOffset = buffer.position()
                                for (row in 0 until imageProxy.height) {
                                    for (column in 0 until imageProxy.width) {
                                        data[row * imageProxy.width + column] = buffer.get(
                                            baseOffset + row * plane.rowStride + column * plane.pixelStride,
                                        )
                                    }
                                }
                                val payload = WalletQrInput.decode(
                                    data,
                                    imageProxy.width,
                                    imageProxy.height,
                                )
                                // A null payload means no QR code was found in this frame, so
                                // nothing is posted.
                                if (payload != null) {
                                    // Resolved on the analysis thread; a null result means the QR
                                    // code was read but its payload doesn't give an address for
                                    // this asset.
                                    val address = WalletQrInput.address(asset, payload)
                                    mainExecutor.execute {
                                        // Checked again on the main thread because the dialog may
                                        // have been disposed or paused between posting and
                                        // running.
                                        if (!active.get() || !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                            return@execute
                                        }
                                        if (address != null) {
                                            // Several frames can post valid results before the
                                            // first one runs; compareAndSet lets only the first
                                            // reach the caller.
                                            if (handled.compareAndSet(false, true)) {
                                                currentOnAddress(address)
                                            }
                                        } else {
                                            // Scanning keeps going after this message because
                                            // handled stays false, so a matching QR code shown
                                            // later is still accepted.
                                            error = "This isn't a supported $asset address QR. Choose the matching network or paste its address."
                                        }
                                    }
                                }
                            } catch (_: Exception) {
                                // Skip this frame; the next one gets a fresh attempt.
                            } finally {
                                // Wipe the copied camera pixels before releasing the frame.
                                data?.fill(0)
                                imageProxy.close()
                            }
                        }
                        // The listener runs on the main thread. Checking active skips binding when
                        // the provider resolves after disposal. Binding to the owner starts and
                        // stops the camera with its lifecycle.
                        future.addListener({
                            if (!active.get()) return@addListener
                            try {
                                future.get().bindToLifecycle(
                                    owner,
                                    CameraSelector.DEFAULT_BACK_CAMERA,
                                    preview,
                                    analysis,
                                )
                            } catch (_: Exception) {
                                error = "Camera couldn't start. Close the scanner and paste the address, or try again."
                            }
                        }, mainExecutor)
                        // active is cleared first so queued main-thread tasks and a pending
                        // provider listener do nothing. unbind is tried only when the future is
                        // done, because get would otherwise block. shutdown lets an in-flight
                        // frame finish and close.
                        onDispose {
                            active.set(false)
                            analysis.clearAnalyzer()
                            if (future.isDone) {
                                runCatching { future.get().unbind(preview, analysis) }
                            }
                            analysisExecutor.shutdown()
                        }
                    }
                }
                // Nothing resets error to null, so the last message stays visible until another
                // one replaces it.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Text(
                    "Camera images stay on this phone and aren't saved. Scanning does not save a person or send money.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        alwaysSecure = true,
    )
}
