package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.CommunityRules

/**
 * asksToJoin treats null rules as asking, since null is not "open".
 */
object CommunityTab {

    /** Open join with no age, area or question gate. */
    fun joinsDirectly(rules: CommunityRules): Boolean =
        rules.join == "open" &&
            rules.minAge == null &&
            rules.area == null &&
            rules.question == null

    /** Any listing that is not an open door meets you before it lets you in. */
    fun asksToJoin(rules: CommunityRules?): Boolean = rules?.join != "open"

    /** The rule and the trimmed blurb, joined into one line. */
    fun discoverLine(rule: String?, about: String): String {
        // A blank blurb is dropped, so no rule and a blank blurb give an empty line.
        val blurb = about.trim().takeIf { it.isNotEmpty() }
        // For example, rule "Ages 18+" and about " hi " give "Ages 18+ · hi".
        return listOfNotNull(rule, blurb).joinToString(" · ")
    }
}
