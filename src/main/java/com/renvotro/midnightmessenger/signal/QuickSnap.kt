/*
 * Lets a user capture a photo or video, review it and send it as a snap that fades, and shows a
 * countdown badge on chat entries that will fade. QuickSnapDialog holds the flow state. A null
 * media shows the camera, a captured PreparedMedia shows SnapReview, and the editing flag opens
 * MediaEditorDialog on top. Capture callbacks from CameraStage fill media. Send launches
 * sendQuickSnap with the sending and error State objects, so that coroutine can update the same
 * state the UI reads. SnapFadeMark works separately: it checks QuickSnapRules and then redraws its
 * label once a minute from QuickSnapRules.fade.
 */
package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Quick snaps: a photo or video taken in the app's camera, reviewed, and sent
// so that it fades on a timer.

@Composable
fun SnapFadeMark(entry: ChatEntry, contentColor: Color) {
    // Shows how long until a snap fades, only where QuickSnapRules says it applies.
    val isMedia = entry.imageJpeg != null ||
        entry.attachment?.mime?.let { it.startsWith("image/") || it.startsWith("video/") } == true
    // Copied into a local val so the null check below smart-casts it for fade and for the effect
    // key.
    val expiresAt = entry.expiresAt
    // An entry counts as media if it has JPEG bytes, or an attachment whose MIME starts with
    // image/ or video/. Nothing is composed when QuickSnapRules.shows rejects the entry.
    if (!QuickSnapRules.shows(isMedia, entry.isViewOnce, expiresAt, entry.readTimer)) return
    // The countdown needs a concrete expiry time, so a null expiry also draws nothing, whatever
    // shows returned.
    if (expiresAt == null) return

    // Kept in remembered state so each tick's new time triggers recomposition, while the value
    // survives other recompositions.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Refresh the countdown once a minute.
    LaunchedEffect(expiresAt) {
        // The loop never finishes by itself. Compose cancels it when the badge leaves composition
        // or when expiresAt changes and the effect restarts.
        while (true) {
            delay(60_000)
            // The first update comes a full minute after the effect starts. Until then the label
            // uses the time captured when the state was first remembered.
            now.longValue = System.currentTimeMillis()
        }
    }
    val fade = QuickSnapRules.fade(expiresAt, now.longValue)
    // The when is exhaustive over the Fade cases. Days, Hours and Minutes carry a count formatted
    // into a short unit string, then wrapped in snap_fade_in; Soon has its own fixed text.
    val label = when (fade) {
        is QuickSnapRules.Fade.Days ->
            stringResource(R.string.snap_fade_in, stringResource(R.string.chat_timer_short_days, fade.days))
        is QuickSnapRules.Fade.Hours ->
            stringResource(R.string.snap_fade_in, stringResource(R.string.chat_timer_short_hours, fade.hours))
        is QuickSnapRules.Fade.Minutes ->
            stringResource(R.string.snap_fade_in, stringResource(R.string.chat_timer_short_minutes, fade.minutes))
        QuickSnapRules.Fade.Soon -> stringResource(R.string.snap_fade_soon)
    }
    // Merging descendants makes accessibility services announce the whole badge once, using the
    // label; the icon below has no description of its own.
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = label },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Schedule, contentDescription = null, modifier = Modifier.size(14.dp), tint = contentColor)
        Spacer(Modifier.width(4.dp))
        Text(label, color = contentColor, fontSize = AppType.labelMedium)
    }
}

/**
 * Full-screen dialog for taking and sending one snap. onSend is suspended and handed to
 * sendQuickSnap, and onClose dismisses the dialog.
 */
@Composable
fun QuickSnapDialog(
    group: Boolean,
    onSend: suspend (PreparedMedia) -> String?,
    onClose: () -> Unit,
) {
    // This scope belongs to the dialog's composition, so a send still running is cancelled if the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()

    var compose by remember { mutableStateOf(ComposeMode.PHOTO) }
    // null until something is captured; then the review replaces the camera.
    var media by remember { mutableStateOf<PreparedMedia?>(null) }
    var editing by remember { mutableStateOf(false) }
    // The State object itself is kept, not only the delegate, so sendQuickSnap can write to it
    // from the coroutine; the delegate below reads and writes the same state.
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    // Same pattern as sendingState: the raw State lets sendQuickSnap set an error message, which
    // the overlay further down then shows.
    val cameraErrorState = remember { mutableStateOf<String?>(null) }
    var cameraError by cameraErrorState

    // The result is used as the dialog window's securePolicy.
    val secureWindow = appSecurePolicy(true)

    Dialog(
        onDismissRequest = onClose,
        // Full width, and an outside tap does not close the camera.
        properties = DialogProperties(
            securePolicy = secureWindow,
            usePlatformDefaultWidth = false,
            dismissOnClickOutside = false,
        ),
    ) {
        BackHandler {
            // Traced cases: no media and not sending closes the dialog; media present and not
            // sending goes back to the camera; while sending, back does nothing in either case.
            when {
                media == null || sending -> if (!sending) onClose()
                else -> media = null // back returns to the camera
            }
        }
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black)
                .systemBarsPadding()
                .padding(vertical = 8.dp),
        ) {
            // A local copy is needed because a delegated var cannot be smart-cast. It also fixes
            // which media the send below captures.
            val current = media
            if (current == null) {
                // The photo/video switch sits below the camera.
                Column(Modifier.fillMaxSize()) {
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        // The fourth callback stores the captured media and clears any old error,
                        // which swaps this camera view for the review. The fifth callback only
                        // records an error message.
                        CameraStage(
                            compose,
                            false,
                            {},
                            { cameraError = null; media = it },
                            { cameraError = it },
                            null,
                            false,
                        )
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A tap on either tab sets compose, and compose is the first argument to
                        // CameraStage above.
                        for (m in listOf(ComposeMode.PHOTO, ComposeMode.VIDEO)) {
                            val name = stringResource(m.labelRes)
                            val selected = m == compose
                            // The selected tab gets a translucent white pill. selectable with
                            // Role.Tab reports the selected state to accessibility services.
                            Box(
                                modifier = Modifier
                                    .heightIn(min = 48.dp)
                                    .clip(RoundedCornerShape(24.dp))
                                    .background(
                                        if (selected) Color.White.copy(alpha = 0.22f) else Color.Transparent
                                    )
                                    .selectable(selected, onClick = { compose = m }, role = Role.Tab)
                                    .padding(horizontal = 20.dp, vertical = 12.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(name, color = Color.White,
                                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                            }
                        }
                    }
                }
            } else {
                // The review takes the space the camera held.
                SnapReview(
                    media = current,
                    group = group,
                    sending = sending,
                    onEdit = { editing = true },
                    onRetake = { media = null; cameraError = null },
                    onSend = {
                        sending = true; cameraError = null
                        // Sent: the dialog closes. Otherwise the reason shows over the screen and
                        // sending clears, so the user can retry or retake.
                        scope.launch { sendQuickSnap(onSend, current, onClose, sendingState, cameraErrorState) }
                    },
                )
            }
            // Close button over the viewfinder; it does nothing while a send is running.
            IconButton(
                onClick = { if (!sending) onClose() },
                modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f)),
            ) {
                Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White)
            }
            // Drawn after the camera or review and the close button, so within this Box it sits
            // above them, centred.
            cameraError?.let {
                Text(
                    it,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp)
                        .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Nothing shows if editing is true while media is null. onDone replaces the captured media
        // with the edited result, and the review then rebuilds its preview for it.
        if (editing) media?.let { m ->
            MediaEditorDialog(m, 30_000L,
                onDone = { edited -> editing = false; media = edited },
                onBack = { editing = false },
            )
        }
    }
}

/**
 * Review of the captured photo or video before it is sent. The screenshot
 * caption stays on screen the whole time.
 */
@Composable
private fun SnapReview(
    media: PreparedMedia,
    group: Boolean,
    sending: Boolean,
    onEdit: () -> Unit,
    onRetake: () -> Unit,
    onSend: () -> Unit,
) {
    // The preview is decoded off the main thread.
    val bmp = remember(media) { mutableStateOf<Bitmap?>(null) }
    // remember(media) creates fresh state for each new media, so the old preview clears to null
    // until the new decode finishes.
    LaunchedEffect(media) { bmp.value = withContext(Dispatchers.Default) { snapPreviewBitmap(media) } }
    // Video is detected only by the MIME prefix; it decides the image description, the duration
    // badge and the fade text is unaffected.
    val isVideo = media.mime.startsWith("video/")

    Column(
        Modifier.fillMaxSize().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(22.dp))
                .background(Color.Black),
        ) {
            bmp.value?.let {
                Image(it.asImageBitmap(), contentDescription =
                    stringResource(if (isVideo) R.string.snap_video_ready else R.string.snap_photo_ready),
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            if (isVideo) {
                // The clip length, rounded to whole seconds.
                val secs = ((media.durationMs ?: 0L) + 500) / 1000
                // Adding 500 before dividing rounds to the nearest second: 1499 ms gives 1 s, 1500
                // ms gives 2 s, and a null duration gives 0 s.
                Text("🎬 $secs s",
                    Modifier.align(Alignment.BottomStart).padding(12.dp)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White)
            }
            // Shown only while the parent's sending flag is true, across the top of the preview.
            if (sending) {
                LinearProgressIndicator(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth(),
                )
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Schedule, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
            Spacer(Modifier.width(8.dp))
            // The group flag chooses which fade text is shown.
            Text(
                stringResource(if (group) R.string.snap_fades_group else R.string.snap_fades_one),
                color = Color.White, fontSize = AppType.bodySmall,
            )
        }
        Text(stringResource(R.string.snap_screenshot), color = Color.White.copy(alpha = 0.75f), fontSize = AppType.bodySmall)

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each button keeps at least a 48 dp touch height.
            OutlinedButton(onRetake, Modifier.heightIn(min = 48.dp), enabled = !sending) {
                Text(stringResource(R.string.compose_retake))
            }
            // The Edit button takes the row's leftover width through weight, and Retake and Send
            // keep their natural width.
            OutlinedButton(onEdit, Modifier.weight(1f).heightIn(min = 48.dp), enabled = !sending) {
                Text(stringResource(R.string.compose_edit))
            }
            // All three buttons are disabled while sending, so a send cannot be started twice and
            // the media cannot change mid-send.
            Button(onSend, Modifier.heightIn(min = 48.dp), enabled = !sending) {
                Text(stringResource(R.string.snap_save))
            }
        }
    }
}
