package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.LaunchGate
import com.renvotro.midnightmessenger.ui.TourNavigation

/**
 * Each comparison Triple holds three string resource ids, in the order the list comment gives.
 */
object GroupOrCommunity {
    const val GROUP_PEOPLE = 49

    /**
     * The group-vs-community comparison:
     * (row label, a group is, a community is).
     */
    val COMPARE_ROWS = listOf(
        Triple(
            R.string.goc_row_joins,
            R.string.goc_group_joins,
            R.string.goc_community_joins,
        ),
        Triple(
            R.string.goc_row_post,
            R.string.goc_group_post,
            R.string.goc_community_post,
        ),
        Triple(
            R.string.goc_row_best,
            R.string.goc_group_best,
            R.string.goc_community_best,
        ),
    )

    /** Asks for the new-community form and navigates to the "community" screen. */
    fun startCommunity() {
        // The flag is set before opening the screen, so it is already up when navigation begins.
        LaunchGate.createCommunityRequested = true
        TourNavigation.open("community")
    }
}
