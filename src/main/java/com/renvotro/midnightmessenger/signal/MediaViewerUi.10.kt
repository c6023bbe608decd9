package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/**
 * Defaults to null, so reading it outside ProvideChatMedia yields null rather than failing.
 */
private val LocalChatMedia = compositionLocalOf<ChatMediaContext?> { null }

@Composable
internal fun GalleryTile(entry: ChatEntry, onOpen: () -> Unit) {
    // A tile for an entry without an attachment renders nothing and takes no space.
    val attachment = entry.attachment ?: return
    val thumbnail = rememberDecodedBitmap(attachment.thumbnailJpeg, 360)
    val label = stringResource(
        if (attachment.isVideo) R.string.chat_media_play_video else R.string.chat_media_view_photo,
    )
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(4.dp))
            .background(ViewerSurface)
            .clickable(role = Role.Button, onClickLabel = label, onClick = onOpen)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.TopStart,
    ) {
        // When no thumbnail bitmap is available, the tile still shows the surface colour, the
        // video badge and the click label.
        thumbnail?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        if (attachment.isVideo) {
            val durationMs = attachment.durationMs
            // Shown as minutes:seconds; minutes are not wrapped into hours.
            val duration = if (durationMs != null) {
                // For example, 125_000 ms gives "2:05" and 3_725_000 ms gives "62:05"; seconds are
                // always padded to two digits.
                String.format("%d:%02d", durationMs / 60_000, durationMs / 1_000 % 60)
            } else {
                ""
            }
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
    CompositionLocalProvider(LocalChatMedia provides media, content = content)
}

private val ViewerSurface = Color(0xFF162030)
private fun customAction(s: String, function: () -> Unit, semantics: SemanticsPropertyReceiver) {
    // Assigning replaces any custom actions set earlier in the same semantics block with this
    // single one.
    semantics.customActions = listOf(
        CustomAccessibilityAction(s) {
            function()
            // Returning true reports the action as handled to accessibility services.
            true
        },
    )
}

private fun selectGalleryTab(tab: MediaViewerRules.Tab, state: MutableState<MediaViewerRules.Tab>) {
    setGalleryTab(state, tab)
}

/**
 * The selection is cleared before the callback runs, so the callback already sees no open entry.
 */
private fun closeGalleryEntry(function: () -> Unit, state: MutableState<ChatEntry?>) {
    setGalleryEntry(state, null)
    function()
}
private fun setBottomText(state: MutableState<String>, s: String) {
    state.value = s
}
private fun setPhotoBitmap(state: MutableState<Bitmap?>, bitmap: Bitmap?) {
    state.value = bitmap
}

private fun setPhotoBytes(state: MutableState<ByteArray?>, bs: ByteArray?) {
    state.value = bs
}
private fun setVideoBytes(state: MutableState<ByteArray?>, bs: ByteArray?) {
    state.value = bs
}

private fun setVideoPosition(state: MutableIntState, i: Int) {
    state.intValue = i
}
private fun setVideoProgress(state: MutableFloatState, f: Float) {
    state.floatValue = f
}
private fun setGalleryTab(state: MutableState<MediaViewerRules.Tab>, tab: MediaViewerRules.Tab) {
    state.value = tab
}
private fun setGallerySearch(state: MutableState<String>, s: String) {
    state.value = s
}
private fun setGalleryEntry(state: MutableState<ChatEntry?>, entry: ChatEntry?) {
    state.value = entry
}
