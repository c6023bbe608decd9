/*
 * Shows a horizontal row of tappable profile-video tiles, each with a poster image loaded in the
 * background and a duration badge, and opens a playback dialog for the tapped video. The row holds
 * the selected video in local state; while it is non-null, ProfileVideoPlayer is composed, and
 * closing the player resets the selection to null. The player fetches the video bytes from
 * SignalMessaging, writes them to a cache file, plays that file on a loop in a VideoView, and
 * deletes the file when the dialog leaves composition.
 */
package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ProfileVideoRef
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Draws nothing for an empty list. Tiles share the row width equally, so many videos give narrow
 * tiles.
 */
@Composable
fun ProfileVideosRow(videos: List<ProfileVideoRef>) {
    if (videos.isEmpty()) return
    // Not keyed, so the selection survives recompositions of the row. It stays null until a tile
    // is tapped.
    var playing by remember { mutableStateOf<ProfileVideoRef?>(null) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        videos.forEach { ref ->
            val poster = remember(ref.id) { mutableStateOf<Bitmap?>(null) }
            LaunchedEffect(ref.id) {
                val p = ref.poster
                poster.value = if (p != null) {
                    SignalMessaging.profilePhotoBytes(p)?.let {
                        runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull()
                    }
                } else null
            }
            // Integer division truncates the duration, so 7400 ms becomes 7 seconds.
            val durLabel = stringResource(
                R.string.upd_profile_video_desc,
                (ref.durationMs / 1000L).toInt(),
            )
            // The height follows from aspectRatio(0.8f): a tile 96 dp wide is 120 dp tall. Merging
            // descendants makes screen readers announce only durLabel for the whole tile.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(0.8f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(role = Role.Button) { playing = ref }
                    .semantics(mergeDescendants = true) { contentDescription = durLabel },
                contentAlignment = Alignment.Center,
            ) {
                poster.value?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Declared after the poster, so it is drawn on top of it at the centre.
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
                        .padding(6.dp),
                    tint = Color.White,
                )
                // Seconds are zero-padded to two digits, so 7400 ms is shown as "0:07".
                Text(
                    text = "0:${(ref.durationMs / 1000L).toString().padStart(2, '0')}",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(6.dp)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp),
                    color = Color.White,
                    fontSize = AppType.labelMedium,
                )
            }
        }
    }
    // Composed outside the Row, so the dialog is not laid out as a tile.
    playing?.let { ref ->
        ProfileVideoPlayer(ref) { playing = null }
    }
}

/**
 * Shows "decrypting" text until the bytes are on disk, then a looping VideoView. If
 * SignalMessaging returns no bytes, it shows "unavailable" text instead. Both the close button and
 * a dismiss request call onClose.
 */
@Composable
private fun ProfileVideoPlayer(ref: ProfileVideoRef, onClose: () -> Unit) {
    val context = LocalContext.current
    val file = remember(ref.id) { mutableStateOf<File?>(null) }
    val failed = remember(ref.id) { mutableStateOf(false) }

    // Decrypt to app-private cache off the main thread, then hand the path to
    // a VideoView.
    LaunchedEffect(ref.id) {
        // Records the file as soon as it is created, so a cancellation during writeBytes can
        // delete the partly written file before rethrowing.
        var written: File? = null
        val f = try { withContext(Dispatchers.IO) {
            val bytes = SignalMessaging.profileVideoBytes(ref)
            if (bytes == null) {
                null
            } else {
                val dir = File(context.cacheDir, "signal-play").apply { mkdirs() }
                // The name comes from ref.id, so playing the same video again overwrites the same
                // path.
                File(dir, "${ref.id}.mp4")
                    .also { written = it }
                    .apply { writeBytes(bytes) }
            }
        } } catch (e: CancellationException) {
            written?.delete()
            throw e
        }
        // A null result means the video has no bytes, and failed becomes true.
        file.value = f
        failed.value = (file.value == null)
    }
    // Runs when the dialog leaves composition or ref.id changes. It reads file.value at that
    // moment, so it deletes whatever file was written last.
    DisposableEffect(ref.id) {
        onDispose { file.value?.delete() }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            securePolicy = appSecurePolicy(true),
        ),
    ) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            Column(
                modifier = Modifier.padding(8.dp),
            ) {
                val f = file.value
                // Failure is checked first. While loading, neither failed nor a file is set, so
                // the decrypting text shows.
                when {
                    failed.value -> Text(
                        stringResource(R.string.upd_video_unavailable),
                        modifier = Modifier.padding(24.dp),
                    )
                    f == null -> Text(
                        stringResource(R.string.upd_decrypting_video),
                        modifier = Modifier.padding(24.dp),
                    )
                    else -> AndroidView(
                        factory = { ctx ->
                            VideoView(ctx).apply {
                                // The factory runs when the view is created, so the path is set
                                // once. Playback starts only after the prepared callback and then
                                // loops.
                                setVideoPath(f.path)
                                setOnPreparedListener { mp ->
                                    mp.isLooping = true
                                    start()
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 200.dp, max = 480.dp),
                    )
                }
                // Shown in every state, so the dialog can be closed even while loading or after a
                // failure.
                TextButton(onClick = onClose, modifier = Modifier.align(Alignment.End)) {
                    Text(stringResource(R.string.upd_close))
                }
            }
        }
    }
}
