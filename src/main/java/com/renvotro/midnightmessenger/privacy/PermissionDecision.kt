/*
 * Names four outcomes for when to ask for a permission.
 */
package com.renvotro.midnightmessenger.privacy

enum class PermissionDecision {
    REQUEST_NOW,
    EXPLAIN_FIRST,
    WAIT_UNTIL_NEEDED,
    REQUIRED_FOR_SELECTED_FEATURE,
}
