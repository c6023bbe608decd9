package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

private class ChatMediaGalleryGridItem(
    private val items: List<ChatEntry>,
    private val opened: MutableState<ChatEntry?>,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // When the caller has not reported whether scope changed (bits 0x6 clear), compare it
        // here.
        if ((changed and 0x6) == 0) {
            dirty =
                dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if ((changed and 0x30) == 0) {
            dirty =
                dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body runs unless both scope and index are reported unchanged, which is the 0x92
        // pattern.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)",
                )
            }
            val entry = items[index]
            // Every path that opens this replace group must reach endReplaceGroup below, or group
            // nesting breaks.
            composer.startReplaceGroup(691653955)
            sourceInformation(
                composer,
                "CN(e)*536@32199L29,536@32184L44:MediaViewerUi.kt#4ygdv8",
            )
            sourceInformationMarkerStart(
                composer,
                -1917350767,
                "CC(remember):MediaViewerUi.kt#9igjgp",
            )
            // The open callback is rebuilt only for a different entry instance or an empty slot,
            // so recompositions with the same entry reuse it.
            val invalid = composer.changedInstance(entry)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Companion.Empty) {
                val value =
                    ChatMediaGalleryOpenEntry(entry = entry, opened = opened)
                composer.updateRememberedValue(value)
                remembered = value
            }
            @Suppress("UNCHECKED_CAST")
            val onOpen = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            GalleryTile(entry, onOpen, composer, 0x0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        } else {
            composer.skipToGroupEnd()
            return
        }
    }
}
