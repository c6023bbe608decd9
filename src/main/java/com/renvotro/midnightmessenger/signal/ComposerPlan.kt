package com.renvotro.midnightmessenger.signal

import androidx.annotation.StringRes
import com.renvotro.midnightmessenger.R

/**
 * What the composer shows around the text field, decided by a pure rule: which writing-help
 * chip (if any), whether its label must be shortened, and how many lines the field may grow to.
 */
object ComposerPlan {

    enum class Chip(@StringRes val labelRes: Int, @StringRes val shortRes: Int, @StringRes val spokenRes: Int) {
        /** Polish what is typed. */
        HELP_WRITE(R.string.compose_ai_help_write, R.string.compose_chip_help_short, R.string.compose_chip_help_spoken),
        /** Suggest an answer to their last message. */
        REPLY_IDEAS(R.string.compose_ai_reply_ideas, R.string.compose_chip_ideas_short, R.string.compose_chip_ideas_spoken),
        /** The helper isn't set up yet: offer it. */
        TRY(R.string.compose_ai_try, R.string.compose_chip_try_short, R.string.compose_chip_try_spoken),
    }

    data class Plan(val chip: Chip?, val shortChip: Boolean, val maxLines: Int)

    /** Below this effective width (dp divided by font scale) the chip takes its short label. */
    private const val NARROW_DP = 360f

    fun plan(
        hasText: Boolean,
        theyWroteLast: Boolean,
        noteToSelf: Boolean,
        busy: Boolean,
        screenHeightDp: Int,
        screenWidthDp: Int,
        fontScale: Float,
        aiReady: Boolean,
    ): Plan {
        val scale = fontScale.coerceAtLeast(0.5f)
        val wanted = when {
            // Notes to self and a send in progress never show a chip.
            noteToSelf || busy -> null
            hasText -> Chip.HELP_WRITE
            theyWroteLast -> Chip.REPLY_IDEAS
            else -> null
        }
        val chip = if (wanted != null && !aiReady) Chip.TRY else wanted
        // Tall screens let the field grow further; large text takes lines away.
        val effectiveHeight = screenHeightDp / scale
        val maxLines = when {
            effectiveHeight < 480f -> 3
            effectiveHeight < 700f -> 5
            else -> 7
        }
        return Plan(chip, screenWidthDp / scale < NARROW_DP, maxLines)
    }
}
