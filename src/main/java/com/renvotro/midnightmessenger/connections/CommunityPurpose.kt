/*
 * Purposes a community profile can declare, each with display text.
 */
package com.renvotro.midnightmessenger.connections

enum class CommunityPurpose(val label: String) {
    FRIENDS("Friendship"), RELATIONSHIPS("Relationships"), WORK("Work & business"), INTERESTS("Shared interests")
}
