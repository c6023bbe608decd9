/*
 * These are the audience choices for map sharing, each with a display label.
 */
package com.renvotro.midnightmessenger.location

enum class MapAudience(val label: String) {
    SELECTED_PEOPLE("People I choose"),
    INNER_CIRCLE("Inner circle"),
    FAMILY("Family"),
    FRIENDS("Friends"),
}
