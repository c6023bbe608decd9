package com.renvotro.midnightmessenger.cherami

/**
 * Cher Ami's chosen form of address, with the string form it is stored under.
 */
enum class CherAmiTitle(val wire: String) {
    /**
     * Wire strings are stored on disk. Changing one makes saved values fall back to DEAR_FRIEND.
     */
    CAPTAIN("captain"),
    MAJOR("major"),
    HANDLER("handler"),
    DEAR_FRIEND("dear_friend"),
    NAME("name");

    companion object {
        /** Unknown or missing values fall back to DEAR_FRIEND. */
        fun of(wire: String?): CherAmiTitle =
            entries.firstOrNull { it.wire == wire } ?: DEAR_FRIEND
    }
}
