package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Reputation

/**
 * Wording for the opt-in shield-rank percentile, with the leaderboard's snapshot day
 * ([Reputation.MyRank.snapshotDay]) when known. Null when there is no percentile or the
 * user isn't on the leaderboard.
 */
object ShieldRankText {

    /** Localized sibling of [percentileLine] — same content, resolved through string resources. */
    fun percentileLine(context: Context, rank: Reputation.MyRank): String? {
        val pct = rank.percentile ?: return null
        // A percentile alone is not enough; the user must also be on the leaderboard.
        if (!rank.leaderboard) return null
        val day = rank.snapshotDay
        return if (day != null) context.getString(R.string.prof_rank_percentile_dated, pct, day)
        else context.getString(R.string.prof_rank_percentile, pct)
    }

    /**
     * Plain-text twin of the resource-based overload. For percentile 5 with no snapshot day this
     * gives "Top 5% of members".
     */
    fun percentileLine(rank: Reputation.MyRank): String? {
        val pct = rank.percentile ?: return null
        if (!rank.leaderboard) return null
        val day = rank.snapshotDay
        val dated = if (day != null) " (as of $day, updated daily)" else ""
        return "Top $pct% of members$dated"
    }
}
