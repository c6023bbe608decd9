package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Constructs Compose TextUnits in sp. */
object ArtText {
    /**
     * Sizes in sp follow the user's system font scale.
     */
    fun size(value: Float): TextUnit {
        return value.sp
    }
}
