package com.renvotro.midnightmessenger.signal

import android.content.ContentValues
import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.provider.MediaStore
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import kotlin.math.roundToInt

private fun viewerVideoLambda139(state: MutableState<Float>): Float = state.value

internal fun viewerVideoLambda140(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun viewerVideoLambda143(state: MutableIntState): Int = state.intValue

private fun viewerVideoLambda146(state: MutableFloatState): Float = state.floatValue

private fun viewerVideoLambda149(state: MutableState<Boolean>): Boolean = state.value

private fun viewerVideoLambda150(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun viewerVideoLambda176Lambda175Lambda164Lambda163(players: Array<MediaPlayer?>, scope: RowScope) {
    // With no player yet, the tap does nothing.
    val current = players[0] ?: return
    runCatching {
        // Any exception from the player, for example one thrown in a state where it cannot play or
        // pause, is swallowed so a tap never crashes the viewer.
        if (current.isPlaying) current.pause() else current.start()
    }
}

private fun viewerVideoLambda176Lambda175Lambda171Lambda170(
    players: Array<MediaPlayer?>,
    progressState: MutableFloatState,
    scope: RowScope,
    durationState: MutableIntState,
    progress: Float,
) {
    viewerVideoLambda147(progressState, progress)
    val current = players[0] ?: return
    // With an unknown or zero duration there is nothing to seek against, though the slider
    // position above is still stored.
    if (viewerVideoLambda143(durationState) <= 0) return
    runCatching {
        // The progress is a fraction of the duration, so 0.25 of 8000 seeks to 2000.
        current.seekTo((progress * viewerVideoLambda143(durationState)).roundToInt())
    }
}

/**
 * Saves the entry's attachment into the shared `MediaStore` collection (API 29+).
 * The row stays pending until the bytes are fully written; a failed write
 * deletes it again. Any exception makes the save report `false`.
 */
internal suspend fun saveToGallery(context: Context, entry: ChatEntry): Boolean {
    // The SDK check comes first because the `MediaStore` columns and volume used below only exist
    // from API 29. canSave then applies its own rules for this entry.
    if (Build.VERSION.SDK_INT < 29 || !MediaViewerRules.canSave(entry, Build.VERSION.SDK_INT)) return false
    val attachment = entry.attachment ?: return false
    val bytes = SignalMessaging.attachmentBytes(context, attachment.id) ?: return false
    return try {
        val collection = if (attachment.isVideo) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val values = ContentValues().apply {
            put(
                MediaStore.MediaColumns.DISPLAY_NAME,
                "CarrierMSG-${entry.at}.${MediaViewerRules.extension(attachment.mime)}",
            )
            put(MediaStore.MediaColumns.MIME_TYPE, attachment.mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, MediaViewerRules.relativeFolder(attachment.mime))
            // While pending, the row is hidden from other apps, so a half-written file is never
            // listed.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(collection, values) ?: return false
        val wroteAll = runCatching {
            // A null stream counts as a failed write, just like an exception thrown while writing.
            resolver.openOutputStream(uri)?.use { it.write(bytes) } != null
        }.getOrDefault(false)
        if (!wroteAll) {
            // The row is removed so no empty pending entry is left behind. A failed delete is
            // ignored because the save already reports false.
            runCatching { resolver.delete(uri, null, null) }
            return false
        }
        val doneValues = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        // Clearing the pending flag is what makes the finished file visible.
        resolver.update(uri, doneValues, null, null)
        true
    } catch (e: Exception) {
        false
    } finally {
        // Best-effort zeroing of the decrypted copy.
        bytes.fill(0)
    }
}

/**
 * This chat's media and links behind a tab strip. Items open in the media
 * viewer or in the file viewer.
 */
@Composable
fun ChatMediaGalleryDialog(
    media: ChatMediaContext,
    chatName: String,
    onClose: () -> Unit,
) {
    val tab = remember { mutableStateOf(MediaViewerRules.Tab.PHOTOS) }
    val viewerList = remember { mutableStateOf<String?>(null) }
    // Entry currently shown in the file viewer.
    val pendingConfirmation = remember { mutableStateOf<ChatEntry?>(null) }
    // The gallery is keyed on the tab, so switching tabs rebuilds it.
    val gallery = remember(media.entries, chatMediaGalleryDialogLambda184(tab)) {
        MediaViewerRules.gallery(media.entries, chatMediaGalleryDialogLambda184(tab))
    }
    val links = remember(media.entries, chatMediaGalleryDialogLambda184(tab)) {
        // Links are only extracted while the LINKS tab is shown. Other tabs get an empty list.
        if (chatMediaGalleryDialogLambda184(tab) == MediaViewerRules.Tab.LINKS) {
            MediaViewerRules.links(media.entries)
        } else {
            emptyList()
        }
    }
    val closeLabel = stringResource(R.string.action_close)
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
            securePolicy = appSecurePolicy(true),
        ),
    ) {
        chatMediaGalleryDialogLambda217(
            closeLabel,
            onClose,
            chatName,
            links,
            gallery,
            tab,
            pendingConfirmation,
            viewerList,
        )
    }
    // The viewer opens as its own layer, outside the gallery's Dialog.
    chatMediaGalleryDialogLambda187(viewerList)?.let { listUuid ->
        val onClear = remember { { chatMediaGalleryDialogLambda188(viewerList, null) } }
        ChatMediaViewer(media, listUuid, true, onClear)
    }
    chatMediaGalleryDialogLambda190(pendingConfirmation)?.let { entry ->
        val onOpen = remember(onClose) {
            { chatMediaGalleryDialogLambda225Lambda222Lambda221(onClose, pendingConfirmation) }
        }
        val onDismiss = remember { { chatMediaGalleryDialogLambda191(pendingConfirmation, null) } }
        FileViewerDialog(entry, onOpen, onDismiss)
    }
}

private fun chatMediaGalleryDialogLambda184(state: MutableState<MediaViewerRules.Tab>): MediaViewerRules.Tab =
    state.value

private fun chatMediaGalleryDialogLambda187(state: MutableState<String?>): String? = state.value

private fun chatMediaGalleryDialogLambda190(state: MutableState<ChatEntry?>): ChatEntry? = state.value
