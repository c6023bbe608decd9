package com.renvotro.midnightmessenger.connections

/** Fixed interest vocabulary a profile can pick from. */
enum class CommunityInterest(val label: String) {
    /**
     * Declaration order is the sort order for both display and encoding, so reordering changes
     * both.
     */
    OUTDOORS("Outdoors"),
    MUSIC("Music"),
    TECHNOLOGY("Technology"),
    TRAVEL("Travel"),
    FOOD("Food"),
    ARTS("Arts"),
    FITNESS("Fitness"),
    GAMES("Games"),
}
