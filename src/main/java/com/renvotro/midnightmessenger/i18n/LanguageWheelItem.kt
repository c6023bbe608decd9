/*
 * Renders one row of the language wheel: it looks up the greeting at the given index, decides
 * whether that row is settled, and wires a tap to onTap with the row's own index, passing motion
 * reduction, row height, list state and the offered-state label straight through to WheelRow.
 */
package com.renvotro.midnightmessenger.i18n

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

internal class LanguageWheelItem(
    private val items: List<GreetingWall.Greeting>,
    private val centred: Int,
    private val rowHeight: Dp,
    private val state: LazyListState,
    private val still: Boolean,
    private val offeredLabel: String,
    private val onTap: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val g = items[index]
        // The centred index is fixed when this object is built, so with centred 3 only row 3 is
        // settled until a new instance arrives.
        val centredNow = index == centred
        // A tap reports the index of the row it came from.
        val tap = remember(onTap, index) { TapIndexAction(onTap, index) }
        WheelRow(
            g = g,
            index = index,
            settled = centredNow,
            rowHeight = rowHeight,
            wheel = state,
            reduceMotion = still,
            offeredStateDescription = offeredLabel,
            onSettle = tap,
        )
    }
}
