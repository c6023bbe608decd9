package com.renvotro.midnightmessenger.signalpilot

/**
 * Who a story reaches. The ids are what stored settings remember; an id that
 * matches no entry reads as [CONTACTS].
 */
enum class StoryAudience(val id: String, val label: String) {
    /**
     * Renaming an id makes stored settings that hold the old id fall back to CONTACTS.
     */
    CONTACTS("contacts", "My contacts"),
    EXCEPT("except", "Contacts except…"),
    ONLY("only", "Only share with…"),
    ;

    companion object {
        /** The id reserved for a public audience. No entry uses it, so [of] reads it as [CONTACTS]. */
        const val PUBLIC_ID = "everyone"

        /**
         * A null id also reads as CONTACTS.
         */
        fun of(id: String?) = entries.firstOrNull { it.id == id } ?: CONTACTS
    }
}
