package com.renvotro.midnightmessenger.signal

// One-time overlay hints. Seen-flags live in a private SharedPreferences
// file (see FirstHints); each use site calls FirstHints.used.
enum class FirstHint(val key: String) {
    /**
     * These keys are persisted in the seen set, so renaming one makes that hint show again.
     */
    LONG_PRESS("long_press"),
    SWIPE_REPLY("swipe_reply"),
    HOLD_MIC("hold_mic"),
}
