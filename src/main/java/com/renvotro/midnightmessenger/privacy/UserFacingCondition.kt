package com.renvotro.midnightmessenger.privacy

/**
 * Plain-language condition of a screen as shown to the user.
 */
enum class UserFacingCondition {
    /**
     * Declaration order fixes each ordinal, so reordering entries changes comparisons.
     */
    EMPTY,
    OFFLINE,
    SYNCING,
    PERMISSION_NEEDED,
    /** Everything rendered successfully but intentionally requires a human choice. */
    ACTION_REQUIRED,
    READY,
}
