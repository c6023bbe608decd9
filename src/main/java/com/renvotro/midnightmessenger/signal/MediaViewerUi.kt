package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

/**
 * Provides the open conversation's media context to message surfaces. Null when
 * nothing provides one.
 */
val LocalChatMedia = compositionLocalOf<ChatMediaContext?> { null }

private val ViewerBackground = Color(0xFF0F1620)

private val ViewerSurface = Color(0xFF162030)

private val ViewerRaised = Color(0xFF1F2B3D)

private val ViewerText = Color(0xFFE6E8EB)

private val ViewerMuted = Color(0xFFA7B0B8)

private val ViewerHairline = Color(0xFF263347)

private val ViewerBrass = Color(0xFFE6E8EB)

private val ViewerOnBrass = Color(0xFF0F1620)

/**
 * Medium date with short time, in the device's default locale.
 */
private fun shortTime(at: Long): String = java.text.DateFormat.getDateTimeInstance(
    java.text.DateFormat.MEDIUM,
    java.text.DateFormat.SHORT,
).format(java.util.Date(at))

/**
 * Full-screen media display. With [ChatMediaContext.swipe] it pages through all media
 * items of the conversation, otherwise only through the item with [startAttachmentId].
 * Opens on [startAttachmentId] and closes itself when there is nothing to show.
 */
@Composable
fun ChatMediaViewer(
    media: ChatMediaContext,
    startAttachmentId: String,
    mutedStart: Boolean = false,
    onClose: () -> Unit,
) {
    val allItems = remember(media.entries) { MediaViewerRules.items(media.entries) }
    val items = remember(startAttachmentId, allItems, media.swipe) {
        if (media.swipe) {
            allItems
        } else {
            // Items without an attachment never match, so this can leave the list empty.
            allItems.filter { it.attachment?.id == startAttachmentId }
        }
    }
    // Close from an effect rather than during composition, and return before the pager is built,
    // since items.first() below would throw on an empty list.
    if (items.isEmpty()) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    val pagerState = rememberPagerState(
        initialPage = MediaViewerRules.indexOf(items, startAttachmentId).coerceAtLeast(0),
    ) { items.size }
    val reducedMotion = rememberReducedMotion()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val chromeVisible = remember { mutableStateOf(true) }
    val zoomed = remember { mutableStateOf(false) }
    // Seeded once from mutedStart; later changes to that argument do not reset it.
    val muted = remember { mutableStateOf(mutedStart) }
    val dragOffset = remember { Animatable(0f) }
    // Drag distance after which the viewer is dismissed.
    val dismissDistancePx = with(density) { 120.dp.toPx() }
    val closeLabel = stringResource(R.string.action_close)
    // Clamp the page and fall back to the first item because the pager can still hold a page from
    // a longer list. With 3 items on page 2 and the list shrinking to 1, this shows item 0.
    val current = items.getOrNull(pagerState.currentPage.coerceIn(0, items.size - 1)) ?: items.first()
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            securePolicy = appSecurePolicy(true),
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        ViewerDialogContent(
            dragOffset = dragOffset,
            dismissDistancePx = dismissDistancePx,
            closeLabel = closeLabel,
            onClose = onClose,
            scope = scope,
            reducedMotion = reducedMotion,
            zoomed = zoomed,
            items = items,
            pagerState = pagerState,
            media = media,
            current = current,
            muted = muted,
            chromeVisible = chromeVisible,
        )
    }
}
