package com.renvotro.midnightmessenger.ui

/** Density arithmetic for the message column, kept free of Compose dependencies. */
object CommunityLayoutPolicy {
    /**
     * Gap between message rows: the roomy rhythm, tightened in compact.
     * Non-positive roomy gaps become 0 in compact.
     */
    fun gap(roomy: Int, layout: CommunityLayout): Int = when {
        layout == CommunityLayout.ROOMY -> roomy
        roomy <= 0 -> 0
        // Roomy gaps fall into buckets. For example, 3 becomes 2, 10 becomes 8, and anything above
        // 12, such as 16, becomes 12.
        roomy <= 4 -> 2
        roomy <= 12 -> 8
        else -> 12
    }

    /** Vertical padding inside message bubbles; smaller in compact. */
    fun bubbleVerticalPadding(layout: CommunityLayout): Int = when (layout) {
        CommunityLayout.ROOMY -> 8
        CommunityLayout.COMPACT -> 5
    }
}
