/*
 * Tracks how far the user drags the inbox list down past its top, and on release focuses the
 * search field and shows the keyboard if the drag passed a threshold. onPostScroll adds leftover
 * downward user scroll to the shared pulled counter and zeroes it on upward scroll. onPreFling
 * then reads the counter, acts on it and clears it. Pulls are not counted in archived view, while
 * selecting, or while showingLocked is true.
 */
package com.renvotro.midnightmessenger

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp

/** Pull-to-search on the inbox list. */
internal class PullToSearchConnection(
    private val archivedView: Boolean,
    private val showingLocked: Boolean,
    private val selectingInbox: MutableState<Boolean>,
    private val pullDensity: Density,
    private val inboxKeyboard: SoftwareKeyboardController?,
    private val inboxSearchFocused: MutableState<Boolean>,
    private val inboxSearchFocus: FocusRequester,
) : NestedScrollConnection {
    var pulled = 0f
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // Only count the downward pull the list itself could not consume.
        if (source == NestedScrollSource.UserInput && available.y > 0f &&
            !archivedView && !selectingInbox.value && !showingLocked
        ) pulled += available.y
        else if (available.y < 0f) pulled = 0f
        // Returning zero claims nothing, so the pull never alters the list's or parents'
        // scrolling.
        return Offset.Zero
    }
    override suspend fun onPreFling(available: Velocity): Velocity {
        // Density turns the threshold into pixels, e.g. 144px at density 2.
        if (pulled > with(pullDensity) { 72.dp.toPx() } && !inboxSearchFocused.value) {
            runCatching { inboxSearchFocus.requestFocus() }
            inboxKeyboard?.show()
        }
        // Cleared on every fling, so each gesture starts counting from zero.
        pulled = 0f
        return Velocity.Zero
    }
}
