package com.renvotro.midnightmessenger.data

/**
 * Each choice carries a label string, such as FOLLOW_UP with "Follow up".
 */
enum class SavedCollection(val label: String) {
    UNSORTED("Unsorted"),
    PERSONAL("Personal"),
    WORK("Work"),
    FOLLOW_UP("Follow up"),
    IMPORTANT("Important"),
}
