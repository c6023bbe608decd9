package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.center
import androidx.compose.ui.unit.toOffset
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.perf.PerfMarks
import com.renvotro.midnightmessenger.perf.PerfMarkOnDrawn
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Light text colour used on the viewer. */
private val ViewerText = Color(0xFFE6E8EB)

/** One photo, full size, pinch-to-zoom — and a GIF as what it is, moving. */
@Composable
private fun ViewerPhotoPage(
    entry: ChatEntry,
    active: Boolean,
    onZoomChanged: (Boolean) -> Unit,
    onTap: () -> Unit,
) {
    val attachment = entry.attachment ?: return
    val context = LocalContext.current
    val reducedMotion = rememberReducedMotion()
    val scope = rememberCoroutineScope()
    // The thumbnail paints at once; the full bytes replace it when they land.
    val thumbnail = rememberDecodedBitmap(attachment.thumbnailJpeg, 0)
    // Keyed on the attachment id, so a new attachment starts from nothing.
    var full by remember(attachment.id) { mutableStateOf<Bitmap?>(null) }
    // An animated file keeps its bytes whole so it can play.
    var animated by remember(attachment.id) { mutableStateOf<ByteArray?>(null) }
    val ref = attachment
    LaunchedEffect(attachment.id) {
        full =
            withContext(Dispatchers.IO) {
                // Any read or decode failure leaves full null, so the thumbnail stays on screen.
                runCatching {
                    if (ref.animated) {
                        animated =
                            SignalGifSource.viewerBytes(context, ref)
                    }
                    // Still images pass null here; animated ones pass the bytes just loaded.
                    ref.decodeFull(animated)
                }.getOrNull()
            }
    }
    // Release the decoded pixels when the page leaves composition.
    DisposableEffect(ref.id) {
        onDispose {
            // State is cleared before recycling, so no later frame reads a recycled bitmap.
            animated = null
            val decoded = full
            full = null
            if (decoded != null) {
                // A failing recycle is swallowed; disposal always completes.
                runCatching { decoded.recycle() }
            }
        }
    }
    // Marked only for the visible page and only once the full image is ready.
    if (active && full != null) PerfMarkOnDrawn(PerfMarks.Moment.PHOTO, ref.id)
    val scale = remember(ref.id) { Animatable(1f) }
    var pan by remember(ref.id) { mutableStateOf(Offset.Zero) }
    // Off the page, reset zoom and pan.
    LaunchedEffect(active) {
        if (!active) {
            scale.snapTo(1f)
            pan = Offset.Zero
        }
    }
    val bitmap = full ?: thumbnail
    val caption = entry.caption ?: stringResource(R.string.chat_preview_photo)
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(ref.id) {
                // Pinch to scale; a single-pointer drag pans while zoomed.
                awaitEachGesture {
                    // Start even when another handler has consumed the down, so a pinch still
                    // registers.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        // The Initial pass sees each event before the tap detector below and any
                        // child, so a pinch or zoomed pan consumed here arrives at them already
                        // consumed.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val zoom = event.calculateZoom()
                        val changes = event.changes
                        when {
                            changes.size >= 2 && changes.any { it.pressed } && zoom != 1f -> {
                                // Never shrinks below fit; there is no upper limit.
                                val next = (scale.value * zoom).coerceAtLeast(1f)
                                scope.launch { scale.snapTo(next) }
                                // Keep the image under the centroid: scaling about the centre
                                // moves a point by (centre − centroid) · (k − 1).
                                pan += (size.center.toOffset() - event.calculateCentroid()) * (zoom - 1f)
                                changes.forEach { it.consume() }
                            }
                            // At scale 1 a one-finger drag is left unconsumed for other handlers;
                            // it pans only while zoomed.
                            changes.size < 2 && changes.any { it.pressed } && scale.value > 1f -> {
                                val change = changes.first()
                                pan += change.positionChange()
                                change.consume()
                            }
                        }
                    } while (changes.any { it.pressed })
                    // Reported once every pointer is up; the 1.02 margin treats float drift near 1
                    // (say 1.01) as not zoomed.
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
                            target = 1f
                            // Zooming out also recentres.
                            focus = Offset.Zero
                        } else {
                            target = 2f
                            // Keeps the tapped point fixed: centre (500, 1000) and a tap at (700,
                            // 1000) give pan (-200, 0); at 2× that point lands at 500 + 200·2 −
                            // 200 = 700.
                            focus = (size.center.toOffset() - tapAt) * (target - 1f)
                        }
                        scope.launch {
                            // The zoom state is reported before the animation starts, not after it
                            // ends.
                            onZoomChanged(target > 1.02f)
                            // Reduced motion jumps straight to the target scale instead of
                            // animating.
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
        val moving = animated
        // Aspect from the decoded bitmap, square when unknown.
        val aspect = bitmap?.let { it.width.toFloat() / it.height.coerceAtLeast(1) } ?: 1f
        val transform =
            Modifier.graphicsLayer {
                scaleX = scale.value
                scaleY = scale.value
                translationX = pan.x
                translationY = pan.y
            }
        // Animated bytes take precedence over any bitmap.
        if (moving != null) {
            AnimatedImage(moving, "GIF", transform.fillMaxWidth().aspectRatio(aspect))
        } else if (bitmap != null) {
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
