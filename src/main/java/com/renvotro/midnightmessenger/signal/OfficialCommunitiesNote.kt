package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R

/**
 * The section note shown under the "Official" heading when there are no
 * official communities to display. Checked in precedence order; the caller
 * hides the note entirely when it returns null.
 */
object OfficialCommunitiesNote {
    /**
     * English texts for the plain overload; the Context overload uses string resources instead.
     */
    const val NONE_SET_UP = "No official communities are set up yet."
    const val NOT_OFFERED =
        "Official communities aren't available yet. They'll appear here once the network offers them."
    const val NOT_OFFERED_WITH_DISCOVER =
        "Official communities will appear here once the server update is live. Browse all communities below."

    /**
     * @param failure the most recent failure message, if any; takes
     *   precedence over every other state.
     * @param offered whether official communities are offered.
     * @param count the number of official communities displayed.
     * @param discoverHasListings whether the discover directory currently
     *   has any listings to show.
     */
    fun text(
        failure: String?,
        offered: Boolean,
        count: Int,
        discoverHasListings: Boolean,
    ): String? = when {
        failure != null -> "Couldn't load the official communities. $failure"
        // Must stay above the plain not-offered case, or this wording is never reached.
        !offered && discoverHasListings -> NOT_OFFERED_WITH_DISCOVER
        !offered -> NOT_OFFERED
        // Reached only when offered; any nonzero count yields null, which hides the note.
        count == 0 -> NONE_SET_UP
        else -> null
    }

    /** Android wrapper returning the localized strings. */
    fun text(
        context: Context,
        failure: String?,
        offered: Boolean,
        count: Int,
        discoverHasListings: Boolean,
    ): String? = when {
        // Same precedence as the plain overload; keep the two in step when adding a state.
        failure != null -> context.getString(R.string.comm_official_load_failed, failure)
        !offered && discoverHasListings -> context.getString(R.string.comm_official_not_offered_with_discover)
        !offered -> context.getString(R.string.comm_official_not_offered)
        count == 0 -> context.getString(R.string.comm_official_none_set_up)
        else -> null
    }
}
