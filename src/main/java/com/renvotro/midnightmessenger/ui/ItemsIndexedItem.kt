/*
 * Draws one lazy-list row as a StepCard, showing its 1-based position among the section's steps.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ItemsIndexedItem(
    private val items: List<*>,
    private val section: LoftPrivacy.Section,
    private val still: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException for a non-Step item.
        val step = items[index] as LoftPrivacy.Step
        StepCard(
            step,
            index + 1,
            section.steps.size,
            still,
        )
    }
}
