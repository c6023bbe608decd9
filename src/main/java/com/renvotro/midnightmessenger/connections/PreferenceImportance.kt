/*
 * Four importance levels a match criterion can carry.
 */
package com.renvotro.midnightmessenger.connections

enum class PreferenceImportance {
    MUST_MATCH,
    PREFER,
    DOES_NOT_MATTER,
    DISABLED
}
