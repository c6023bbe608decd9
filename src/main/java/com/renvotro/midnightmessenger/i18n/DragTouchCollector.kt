package com.renvotro.midnightmessenger.i18n

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Marks the wall as touched as soon as a drag starts. */
internal class DragTouchCollector(
    private val touched: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only a drag start sets the flag and nothing here clears it, so once touched it stays
        // true.
        if (value is DragInteraction.Start) touched.value = true
    }
}
