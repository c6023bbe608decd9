package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.unit.Density

/**
 * Parent data that marks a timeline row by replacing it with this marker. A ParentDataModifier
 * renders nothing.
 */
internal object ChatTimelineMarker : ParentDataModifier {
    /**
     * Parent data set by earlier modifiers is discarded; the returned value replaces it.
     */
    override fun Density.modifyParentData(parentData: Any?): Any? = this@ChatTimelineMarker
}
