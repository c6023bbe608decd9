/*
 * Badges earned once confirmed activations reach each entry's threshold.
 */
package com.renvotro.midnightmessenger.invite

enum class InviteBadge(val threshold: Int, val displayName: String) {
    FIRST_LIGHT(1, "First Light"),
    CONSTELLATION(5, "Constellation"),
    PATHFINDER(20, "Pathfinder")
}
