package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** The one text capability a scene draws through. */
internal interface ExplainerText {
    /** Draws [text] at [at], small or large, centered or start-aligned, in a colour the scene chose. */
    fun label(scope: DrawScope, text: String, at: Offset, color: Color, small: Boolean, alignStart: Boolean)
}
