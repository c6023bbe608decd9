package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Positions the popup above the anchor, separated from it by twice [gap], horizontally centered
 * on it. Ignores [windowSize] and the layout direction.
 */
internal class LockHintPosition(private val gap: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Integer division rounds the centering offset. A popup wider than the anchor gets a
        // negative offset and extends past both anchor edges.
        val x = anchorBounds.left + (anchorBounds.width - popupContentSize.width) / 2
        // This can go negative near the top of the window. Nothing clamps it.
        val y = anchorBounds.top - gap * 2 - popupContentSize.height
        return IntOffset(x, y)
    }
}
