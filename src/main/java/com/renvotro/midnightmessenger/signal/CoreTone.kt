package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.graphics.Color
import com.renvotro.midnightmessenger.ui.LoftColors

// Cell signal core

// WHAT THIS IS: the tone of a core node — either a fixed Loft color, or a night color passed through stage().
enum class CoreTone(private val night: Long?, private val fixed: Color?) {
    LIVE(0xFF6FB8AFL, null),
    OK(null, LoftColors.online),
    WARN(0xFFE0B25EL, null),
    OFF(null, LoftColors.offline),
    VIOLET(0xFFE8D3A4L, null),
    ;
    /**
     * Fixed colors win; an entry with neither a fixed color nor a night value would throw here.
     */
    val color: Color get() = fixed ?: stage(night!!)
}
