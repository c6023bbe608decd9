/*
 * Draws one of eight seal images at a given size, picking the light or dark drawable set by theme
 * and wrapping any seal number into 0..7. The image has no content description, so accessibility
 * services treat it as decorative.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.CherAmi

/**
 * Both arrays hold eight entries in the same index order, so one seal value picks the same
 * position in either theme.
 */
private val LIGHT = intArrayOf(
    R.drawable.alias_seal_0_light, R.drawable.alias_seal_1_light, R.drawable.alias_seal_2_light,
    R.drawable.alias_seal_3_light, R.drawable.alias_seal_4_light, R.drawable.alias_seal_5_light,
    R.drawable.alias_seal_6_light, R.drawable.alias_seal_7_light,
)
private val DARK = intArrayOf(
    R.drawable.alias_seal_0_dark, R.drawable.alias_seal_1_dark, R.drawable.alias_seal_2_dark,
    R.drawable.alias_seal_3_dark, R.drawable.alias_seal_4_dark, R.drawable.alias_seal_5_dark,
    R.drawable.alias_seal_6_dark, R.drawable.alias_seal_7_dark,
)

@Composable
fun AliasSeal(seal: Int, size: Dp, modifier: Modifier = Modifier) {
    // Math.floorMod keeps the index in 0..7 even for negative seals, so -3 gives 5 and 11 gives 3.
    // The light set is used when CherAmi.isPaper is true, otherwise the dark set.
    Image(
        painter = painterResource(
            (if (CherAmi.isPaper) LIGHT else DARK)[Math.floorMod(seal, 8)]
        ),
        contentDescription = null,
        modifier = modifier.size(size),
    )
}
