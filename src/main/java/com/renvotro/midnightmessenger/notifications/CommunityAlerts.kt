/*
 * Lists the community alert settings, each with a stored code; of maps a code back and returns
 * null for null or unknown codes.
 */
package com.renvotro.midnightmessenger.notifications

enum class CommunityAlerts(val code: String) {
    /** Every new community message alerts, like a normal chat. */
    ALL("all"),

    /** Direct @mentions and replies to our own messages only. */
    MENTIONS("mentions"),

    /** Never alert, even for a mention. */
    OFF("off"),
    ;

    companion object {
        fun of(code: String?) = entries.firstOrNull { it.code == code }
    }
}
