/*
 * Supplies the content of each cell in a lazy media grid. From the change flags it decides whether
 * the cell must be redrawn. If so, it draws a tile for items[index] whose tap handler, remembered
 * per entry, writes that entry into the shared opened state.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

@OptIn(InternalComposeApi::class)
private class ChatMediaGalleryGridItem(
    private val items: List<ChatEntry>,
    private val opened: MutableState<ChatEntry?>,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    /** One gallery tile; tapping it opens the entry. Run below in the caller's composition. */
    private val tile: @Composable (Int) -> Unit = { index ->
        val entry = items[index]
        val onOpen = remember(entry) { ChatMediaGalleryOpenEntry(entry = entry, opened = opened) }
        GalleryTile(entry, onOpen)
    }

    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // The composer compares a value only when the caller passed no flags for it: scope sets
        // 0x4 if changed and 0x2 if not, and index uses 0x20 and 0x10 the same way.
        if ((changed and 0x6) == 0) {
            dirty =
                dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if ((changed and 0x30) == 0) {
            dirty =
                dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body is skipped only when the masked bits equal 0x92. With changed = 0 and nothing
        // different, dirty is 0x12, the mask gives 0x12, so the tile still runs.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)",
                )
            }
            // The composable tile is called with the explicit composer and zero change flags.
            @Suppress("UNCHECKED_CAST")
            (tile as (Int, Composer, Int) -> Unit).invoke(index, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        } else {
            // When skipped, the composer keeps the tile's earlier output.
            composer.skipToGroupEnd()
            return
        }
    }
}
