package com.renvotro.midnightmessenger.signal

import androidx.annotation.StringRes
import com.renvotro.midnightmessenger.R

/**
 * The route line shown during a call: whether the call connects directly,
 * or does not go through the user's Lofts. Private routing shows no line.
 */
object CallRouteLine {
    enum class Line(@StringRes val text: Int) {
        DIRECT(R.string.call_line_direct),
        NOT_THROUGH_LOFTS(R.string.call_line_lofts),
    }

    // An ended call shows no line.
    fun of(
        ended: Boolean,
        meshDirect: Boolean,
        privateRoute: Boolean,
        hideIpThroughLofts: Boolean,
    ): Line? = when {
        // The order of the checks matters. A direct mesh call shows DIRECT even on a private
        // route, and a private route hides the Lofts line even when hideIpThroughLofts is set.
        ended -> null
        meshDirect -> Line.DIRECT
        privateRoute -> null
        hideIpThroughLofts -> Line.NOT_THROUGH_LOFTS
        else -> null
    }

    // The sentences of the two lines.
    const val DIRECT_TEXT = "This call connects directly between you two."
    const val LOFTS_TEXT =
        "This call is encrypted between you two. " +
            "It doesn't go through your Lofts, so the call server can see your IP address."
}
