/*
 * Draws the call orb, sizing a particle field by device memory and keeping six coordinate buffers
 * and six colour slots across recompositions. It hands these, with a clock, the localized labels
 * and the security flag, to callOrbDraw each time the canvas draws.
 */
package com.renvotro.midnightmessenger.calling

import android.app.ActivityManager
import android.content.Context
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.rememberTextMeasurer
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.ParticleField
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

@Composable
fun CallOrb(
    security: CallSecurity,
    theirLabel: String,
    live: Boolean,
    modifier: Modifier = Modifier,
) {
    val reduced = rememberReducedMotion()
    val context = LocalContext.current
    // Checked once per context, so low-RAM devices get a field of 240 instead of 420.
    val lowRam = remember(context) {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            ?.isLowRamDevice == true
    }
    val field = remember(lowRam) { ParticleField(if (lowRam) 240 else 420) }
    // Each buffer holds two floats per field entry, so 840 for a 420 field, and is rebuilt only
    // when the field changes.
    val buffers = remember(field) { Array(6) { FloatArray(field.count * 2) } }
    val colours = remember { IntArray(6) }
    val bitmapPaint = remember { Paint().apply { isAntiAlias = false; strokeCap = Paint.Cap.SQUARE } }
    val textMeasurer = rememberTextMeasurer()
    val clock = rememberCallClock(reduced)
    val private = security == CallSecurity.PRIVATE
    val them = stringResource(R.string.call_orb_them)
    val you = stringResource(R.string.call_orb_you)
    val description = stringResource(R.string.call_orb_description, theirLabel)
    // First word of their label, or the generic label when it is blank or contains digits.
    val label = remember(theirLabel, them) {
        // For example, "  Ana Lima " becomes "ANA", longer words are cut to 12 characters, and
        // "R2D2" falls back to the generic label.
        theirLabel.trim().substringBefore(' ').uppercase().take(12)
            .takeIf { it.isNotBlank() && it.none(Char::isDigit) } ?: them
    }
    // Replaces the canvas's semantics, so accessibility services read only the description naming
    // the other party.
    Canvas(modifier.clearAndSetSemantics { contentDescription = description }) {
        callOrbDraw(clock, private, reduced, colours, field, buffers, live, textMeasurer,
            you, label, bitmapPaint, this)
    }
}
