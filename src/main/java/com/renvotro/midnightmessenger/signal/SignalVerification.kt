/*
 * Renders the safety-number verification UI for one contact: a verified badge, a compare dialog, a
 * QR camera scanner and a key-change banner. The dialog loads the pair's number from
 * SignalMessaging once, then shows its digits in groups and as a QR bitmap built by qr(). It can
 * embed SafetyQrCamera, which binds CameraX preview and analysis to the lifecycle and feeds each
 * frame's luminance bytes to SafetyQr.decode. A matching scan and the dialog's toggle button both
 * write the verified flag through SignalMessaging.setVerified. The key-change banner clears or
 * resets that flag before handing control to onReviewNumber.
 */
package com.renvotro.midnightmessenger.signal

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.SafetyNumber
import com.renvotro.midnightmessenger.signalpilot.SafetyNumberMatch
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.PermissionKind
import com.renvotro.midnightmessenger.ui.rememberPermissionAsk
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/** A verified shield, shown only when [verified] is true. */
@Composable
fun VerifiedBadge(verified: Boolean) {
    // Returning before any layout means an unverified contact adds nothing, not even empty space,
    // to the row that hosts the badge.
    if (!verified) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Filled.VerifiedUser,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = CherAmi.verifiedInk,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            stringResource(R.string.chat_verified),
            color = CherAmi.verifiedInk,
            fontSize = AppType.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The identity compare. Shows the pair's safety number (digits + QR) so the peers can compare it,
 * or scan each other's rendered QR, and lets the user mark the contact verified.
 */
@Composable
fun SafetyNumberDialog(peerAccountId: String, peerName: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var number by remember { mutableStateOf<SafetyNumber?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // Seeded once from the stored flag when the dialog first composes; after that, only this
    // dialog's own setVerified calls change it.
    var verified by remember { mutableStateOf(SignalMessaging.isVerified(peerAccountId)) }
    var scanning by remember { mutableStateOf(false) }
    // A null message hides the scan result line, and scanOk only chooses that line's color.
    var scanMsg by remember { mutableStateOf<String?>(null) }
    var scanOk by remember { mutableStateOf(false) }

    // Keyed on peerAccountId so the number is recomputed if the dialog is reused for another
    // contact; loaded flips to true even when no number comes back, which is what separates "still
    // calculating" from "no number".
    LaunchedEffect(peerAccountId) {
        number = SignalMessaging.safetyNumber(ctx, peerAccountId)
        loaded = true
    }

    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            if (number != null) {
                // The new value is computed at click time, and the UI state is set only after
                // setVerified returns inside the coroutine, so the label follows the stored value.
                Button(onClick = {
                    val next = !verified
                    scope.launch {
                        SignalMessaging.setVerified(ctx, peerAccountId, next)
                        verified = next
                    }
                }) {
                    Text(
                        if (verified) {
                            stringResource(R.string.chat_safety_clear)
                        } else {
                            stringResource(R.string.chat_safety_mark)
                        },
                    )
                }
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.dialog_done)) } },
        icon = { Icon(Icons.Filled.VerifiedUser, contentDescription = null) },
        title = { Text(stringResource(R.string.chat_verify_title, peerName)) },
        text = {
                Column(
                    modifier = Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Three exclusive states: not loaded yet, loaded with no number, or a number
                    // that enables the digits, QR, scanner and verify toggle.
                    when {
                        !loaded -> Text(stringResource(R.string.chat_safety_calculating))
                        number == null -> Text(stringResource(R.string.chat_safety_send_first))
                        else -> {
                            val n = number!!
                            Text(
                                stringResource(R.string.chat_safety_compare_body, peerName),
                                fontSize = AppType.bodyMedium,
                            )
                            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                                // Splits the digits into groups of five and puts three groups per
                                // line; for example, a 60-character string gives 12 groups shown
                                // as 4 lines of three groups separated by two spaces.
                                Text(
                                    n.displayText
                                        .chunked(5)
                                        .chunked(3)
                                        .joinToString("\n") { it.joinToString("  ") },
                                    modifier = Modifier.padding(12.dp),
                                    fontSize = AppType.bodyLarge,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                            // Remembered per number so the 400x400 bitmap is encoded once rather
                            // than on every recomposition; a null from a failed encode simply
                            // leaves the image out.
                            val bitmap = remember(n) { qr(n.scannable) }
                            if (bitmap != null) {
                                Image(
                                    bitmap.asImageBitmap(),
                                    contentDescription = stringResource(R.string.chat_safety_qr_description),
                                    modifier = Modifier.size(200.dp).align(Alignment.CenterHorizontally),
                                )
                            }

                            if (scanning) {
                                // The callback arrives on the main thread and fires at most once
                                // per camera session; setting scanning to false removes the camera
                                // from composition, which runs its dispose and unbinds the camera.
                                SafetyQrCamera { raw ->
                                    scanning = false
                                    scanOk = n.compareScanned(raw) == SafetyNumberMatch.MATCH
                                    val result = n.compareScanned(raw)
                                    scanMsg =
                                        when (result) {
                                            SafetyNumberMatch.MATCH -> {
                                                // A match is verification: mark the contact verified directly.
                                                scope.launch {
                                                    SignalMessaging.setVerified(ctx, peerAccountId, true)
                                                    verified = true
                                                }
                                                ctx.getString(R.string.chat_safety_scan_match, peerName)
                                            }

                                            SafetyNumberMatch.MISMATCH ->
                                                ctx.getString(R.string.chat_safety_scan_mismatch, peerName)

                                            SafetyNumberMatch.UNREADABLE ->
                                                ctx.getString(R.string.chat_safety_scan_unreadable)
                                        }
                                }
                                TextButton(onClick = { scanning = false }) { Text(stringResource(R.string.dialog_done)) }
                            } else {
                                // Starting a new scan clears the previous result so an old match
                                // or mismatch message is not shown under a fresh camera.
                                TextButton(onClick = {
                                    scanning = true
                                    scanMsg = null
                                }) {
                                    Text(stringResource(R.string.chat_safety_scan_code, peerName))
                                }
                            }
                            scanMsg?.let { msg ->
                                Text(
                                    msg,
                                    color =
                                    if (scanOk) {
                                        MaterialTheme.colorScheme.tertiary
                                    } else {
                                        MaterialTheme.colorScheme.error
                                    },
                                    fontSize = AppType.bodySmall,
                                )
                            }
                            // Always shown under a loaded number so the current stored state is
                            // visible whether or not a scan has happened.
                            Text(
                                if (verified) {
                                    stringResource(R.string.chat_safety_marked_verified, peerName)
                                } else {
                                    stringResource(R.string.chat_safety_not_verified)
                                },
                                color =
                                if (verified) {
                                    MaterialTheme.colorScheme.tertiary
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                                fontSize = AppType.bodySmall,
                            )
                        }
                    }
                }
        },
    )
}

/** Encodes [payload] as a 400px QR [Bitmap] for display. Null if encoding fails. */
private fun qr(payload: ByteArray): Bitmap? {
    // Any exception from encoding or bitmap creation is swallowed into a null, which the dialog
    // treats as "no QR to show".
    return runCatching {
        val side = 400
        val m = SafetyQr.encode(payload, side)
        // Pixels are row-major: index it maps to column it % side and row it / side, so index 401
        // is column 1, row 1 of the 400-wide grid.
        val pixels = IntArray(side * side) { if (m.get(it % side, it / side)) Color.BLACK else Color.WHITE }
        // The stride equals the width because the pixel array has no padding between rows.
        Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).also { it.setPixels(pixels, 0, side, 0, 0, side, side) }
    }.getOrNull()
}

/**
 * A live CameraX preview that decodes a safety-number QR from frames, calling [onScanned] with the
 * raw bytes on the first readable code. Camera permission is requested when missing.
 */
@Composable
fun SafetyQrCamera(
    prompt: String = stringResource(R.string.chat_safety_camera_prompt),
    previewModifier: Modifier = Modifier.size(220.dp),
    torch: Boolean = false,
    onTorchAvailable: (Boolean) -> Unit = {},
    resolution: Size = Size(640, 480),
    onScanned: (ByteArray) -> Unit,
) {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Checked once on first composition; later grants arrive only through the permission callback
    // below.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }

    // Whatever the user answers is stored in granted, and a true value recomposes past the early
    // return into the camera path.
    val askCamera = rememberPermissionAsk(PermissionKind.CAMERA_MIC) {
        granted = it
    }
    // The analyzer lambda is created once inside the DisposableEffect, so reading through this
    // state lets it call the latest onScanned instead of the one from the first composition.
    val currentOnScanned by rememberUpdatedState(onScanned)

    // Without permission, the request is launched once for this branch, only the prompt is shown,
    // and no camera or executor is created.
    if (!granted) {
        LaunchedEffect(Unit) { askCamera.launch(Manifest.permission.CAMERA) }
        Text(prompt, fontSize = AppType.bodySmall)
        return
    }

    // Kept across recompositions because the DisposableEffect is keyed on this instance; a new
    // view would tear down and rebind the camera.
    val previewView = remember {
        PreviewView(ctx).apply { this.implementationMode = PreviewView.ImplementationMode.COMPATIBLE }
    }
    AndroidView(factory = { previewView }, modifier = previewModifier)

    // Drive the torch toggle from UI state; the camera is bound once (on the DisposableEffect) so toggling it
    // never tears down and rebinds the analyzer.
    var boundCamera by remember { mutableStateOf<Camera?>(null) }
    val currentOnTorchAvailable by rememberUpdatedState(onTorchAvailable)
    // Restarts whenever the camera is bound or the torch flag changes; until binding finishes it
    // returns at once, and cameras without a flash unit are left untouched.
    LaunchedEffect(boundCamera, torch) {
        val cam = boundCamera ?: return@LaunchedEffect
        if (cam.cameraInfo.hasFlashUnit()) runCatching { cam.cameraControl.enableTorch(torch) }
    }

    // Everything created here lives until the preview view or lifecycle owner changes or the
    // composable leaves composition.
    DisposableEffect(previewView, lifecycleOwner) {
        // True until a code is delivered or the effect is disposed.
        val active = AtomicBoolean(true)
        // Frames are analysed off the main thread on one dedicated thread, which onDispose shuts
        // down.
        val executor = Executors.newSingleThreadExecutor()
        val mainExecutor = ContextCompat.getMainExecutor(ctx)
        val providerFuture = ProcessCameraProvider.getInstance(ctx)
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        // With keep-only-latest, frames that arrive while a decode is running are dropped, so the
        // analyzer always works on the newest image instead of a backlog.
        val analysis = ImageAnalysis.Builder()
            .setTargetResolution(resolution)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(executor) { image ->
            // A fresh copy per frame, wiped in the finally.
            var gray: ByteArray? = null
            try {
                // Frames wider or taller than 1920 are skipped, which caps the grayscale copy at
                // 1920 x 1920 = 3,686,400 bytes; frames arriving after a code was delivered or
                // after disposal are skipped too.
                if (active.get() && image.width <= 1920 && image.height <= 1920) {
                    val plane = image.planes[0]
                    val buf = plane.buffer
                    val g = ByteArray(image.width * image.height).also { gray = it }
                    val start = buf.position()
                    for (y in 0 until image.height) {
                        for (x in 0 until image.width) {
                            // Plane 0 holds luminance, and its row and pixel strides may exceed
                            // the width; for example, with a rowStride of 704 for a 640-wide
                            // frame, pixel (2, 1) is read at start + 704 + 2.
                            g[y * image.width + x] = buf.get(start + y * plane.rowStride + x * plane.pixelStride)
                        }
                    }
                    val payload = SafetyQr.decode(g, image.width, image.height)
                    // compareAndSet lets only the first decoded payload through, even if several
                    // frames decode before the flag is seen, and it also stops further analysis.
                    if (payload != null && active.compareAndSet(true, false)) {
                        // Posted to the main executor because the callback changes Compose state
                        // and removes this composable.
                        mainExecutor.execute { currentOnScanned(payload) }
                    }
                }
            } finally {
                gray?.fill(0) // wipe even if decode throws
                // Each frame must be closed or CameraX delivers no further images to the analyzer.
                image.close()
            }
        }
        // The listener runs on the main thread, so the bound camera can be written straight into
        // Compose state.
        providerFuture.addListener({
            // If disposal happened before the provider was ready, binding is skipped so a camera
            // is never bound for a screen that is already gone.
            if (active.get()) {
                runCatching {
                    providerFuture.get().bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                }.onSuccess {
                    // Setting this state starts the torch effect, and the caller learns whether a
                    // flash unit exists so it can show or hide a torch control.
                    boundCamera = it
                    currentOnTorchAvailable(it.cameraInfo.hasFlashUnit())
                }
            }
        }, mainExecutor)
        // The flag is cleared first so in-flight frames and a pending provider listener do
        // nothing; only this effect's preview and analysis use cases are unbound.
        onDispose {
            active.set(false)
            runCatching {
                boundCamera?.cameraControl?.enableTorch(false) // always turn the torch back off
                providerFuture.get().unbind(preview, analysis)
            }
            analysis.clearAnalyzer()
            executor.shutdown()
            boundCamera = null
        }
    }
}

/**
 * A banner shown in a chat whose contact's identity key changed. [onReviewNumber] opens the shared
 * safety-number compare so the two peers can confirm each other's new identity.
 */
@Composable
fun KeyChangeBanner(peerAccountId: String, peerName: String, onReviewNumber: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Warning, null, tint = MaterialTheme.colorScheme.onErrorContainer)
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.chat_key_changed_title, peerName),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                stringResource(R.string.chat_key_changed_body),
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontSize = AppType.bodySmall,
            )
            // The stored flag is cleared before the compare opens, so the contact shows as
            // unverified until it is verified again.
            Button(onClick = {
                scope.launch {
                    SignalMessaging.setVerified(ctx, peerAccountId, false)
                    onReviewNumber()
                }
            }) {
                Text(stringResource(R.string.chat_key_changed_review))
            }
            // Takes their new key, then opens the compare on the new number.
            Button(
                onClick = { scope.launch { acceptKeyChangeAction(ctx, peerAccountId, onReviewNumber) } },
                content = ComposableSingletonsSignalVerification.lambda_147272013,
            )
        }
    }
}
