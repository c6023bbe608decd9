package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the popup beside the anchor, [gap] away: right of it when [rtl], else
 * left of it, with its bottom half a gap below the anchor's bottom.
 */
internal class VoiceBarPosition(
    private val rtl: Boolean,
    private val gap: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // The side comes from [rtl], not layoutDirection, and the result is not fitted to
        // windowSize. With bottom 500, gap 16 and height 40, y is 468.
        return IntOffset(
            x = if (rtl) anchorBounds.right + gap
            else anchorBounds.left - gap - popupContentSize.width,
            y = anchorBounds.bottom + gap / 2 - popupContentSize.height,
        )
    }
}
