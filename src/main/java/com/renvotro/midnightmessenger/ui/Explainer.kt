package com.renvotro.midnightmessenger.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * One explainer scene. [draw] draws the scene at a given time with the supplied colours and text.
 * [stillFrame] is the single frame held static when motion is reduced.
 */
internal class Explainer(@StringRes val title: Int, @StringRes val sentence: Int, val stillFrame: Float, val draw: DrawScope.(Float, ExplainerColors, ExplainerText) -> Unit)
