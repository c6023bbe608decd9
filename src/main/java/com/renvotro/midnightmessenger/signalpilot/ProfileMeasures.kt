package com.renvotro.midnightmessenger.signalpilot

import kotlin.math.abs
import kotlin.math.roundToInt

/** Picker options and unit conversions for profile height and weight. */
object ProfileMeasures {
    // Height picker range: 4'0" to 7'6" (48-90 in / 122-229 cm).
    val HEIGHT_CM_OPTIONS = (122..229).toList()
    val HEIGHT_INCH_OPTIONS = (4 * 12..7 * 12 + 6).toList()
    val WEIGHT_KG_OPTIONS = (35..220).toList()
    /**
     * Steps of 5 lb give 80, 85, ..., 480; converted weights between steps snap through
     * nearestWeightOption.
     */
    val WEIGHT_LB_OPTIONS = (80..480 step 5).toList()

    fun cmToInches(cm: Int) = (cm / 2.54).roundToInt()
    fun inchesToCm(inches: Int) = (inches * 2.54).roundToInt()
    fun feetInches(cm: Int): Pair<Int, Int> {
        val total = cmToInches(cm)
        // Rounds to whole inches first: 180 cm is 70.87 in, rounded to 71, giving 5 ft 11 in.
        return (total / 12) to (total % 12)
    }
    fun kgToLb(kg: Int) = (kg * 2.20462).roundToInt()
    fun lbToKg(lb: Int) = (lb / 2.20462).roundToInt()

    fun heightLabel(cm: Int, imperial: Boolean): String = if (imperial) {
        val (ft, inch) = feetInches(cm)
        "$ft ft $inch in"
    } else "$cm cm"

    fun inchesLabel(inches: Int): String = "${inches / 12} ft ${inches % 12} in"

    fun weightLabel(kg: Int, imperial: Boolean): String =
        if (imperial) "${kgToLb(kg)} lb" else "$kg kg"

    /** Snap any stored height to the nearest option our pickers can show. */
    fun nearestHeightOption(cm: Int, imperial: Boolean): Int = if (imperial) {
        val inches = cmToInches(cm)
        // Values beyond the range snap to its end, e.g. 100 in gives 90; on a tie minBy keeps the
        // lower option.
        HEIGHT_INCH_OPTIONS.minBy { abs(it - inches) }
    } else HEIGHT_CM_OPTIONS.minBy { abs(it - cm) }

    /** Snap a stored weight in kg to the nearest pickable step. */
    fun nearestWeightOption(kg: Int, imperial: Boolean): Int = if (imperial) {
        val lb = kgToLb(kg)
        WEIGHT_LB_OPTIONS.minBy { abs(it - lb) }
    } else WEIGHT_KG_OPTIONS.minBy { abs(it - kg) }
}
