/*
 * Holds the colors for payment stamps and sheets: fixed values, plus composable getters that
 * choose a blend by whether CherAmi.isPaper is set, mixing a base color toward a SealColors tone
 * with lerp. Because those getters are marked @Composable, they can only be read from composable
 * code.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.SealColors

object PaymentPaper {
    /**
     * Does not depend on the theme: it sits 28% of the way from the base color toward rimLight.
     * PaymentStamp paints its background with it.
     */
    val stamp = lerp(Color(0xFFFFFFFF), SealColors.rimLight, 0.28f)

    val ink = Color(0xFF1C1B1F)
    val inkMuted = Color(0xFF5B6670)
    val edge = Color(0xFF7A848D)

    val pay = SealColors.verified
    val onPay = SealColors.mark
    val check = SealColors.verified

    /**
     * In paper mode the fixed base is blended 38% toward gold. Other themes start from the theme
     * surface and add only 10% gold.
     */
    val sheet: Color
        @Composable get() = if (CherAmi.isPaper) {
            lerp(Color(0xFFFFFFFF), SealColors.gold, 0.38f)
        } else {
            lerp(CherAmi.colors.surface, SealColors.gold, 0.10f)
        }

    val sheetCard: Color
        @Composable get() = if (CherAmi.isPaper) {
            lerp(Color(0xFFFFFFFF), SealColors.rimLight, 0.45f)
        } else {
            lerp(CherAmi.colors.raised, SealColors.gold, 0.08f)
        }

    val track: Color
        @Composable get() = if (CherAmi.isPaper) {
            lerp(Color(0xFFFFFFFF), SealColors.goldDeep, 0.42f)
        } else {
            lerp(CherAmi.colors.raised, SealColors.gold, 0.18f)
        }

    /**
     * Paper mode uses the fixed ink color, and other themes use the theme primary; onButton gives
     * the matching content color for each case.
     */
    val button: Color
        @Composable get() = if (CherAmi.isPaper) ink else CherAmi.colors.primary

    val onButton: Color
        @Composable get() = if (CherAmi.isPaper) Color(0xFFFFFFFF) else CherAmi.colors.onPrimary
}
