package com.renvotro.midnightmessenger.signalpilot

/**
 * Who something may be shown to. [label] is the user-facing name. Entries are declared from least to
 * most restrictive, so restrictiveness is the enum ordinal.
 */
enum class Audience(val label: String) {
    /**
     * restrictiveness is the ordinal, so new entries must go in restrictiveness order and existing
     * ones must not be reordered.
     */
    EVERYONE("Everyone I chat with"),
    MUTUAL("Mutual interest and up"),
    CONTACTS("Contacts only"),
    ONLY_ME("Only me");

    /** Higher = more restrictive. */
    val restrictiveness: Int get() = ordinal
}
