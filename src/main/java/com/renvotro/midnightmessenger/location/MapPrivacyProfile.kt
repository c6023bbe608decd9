/*
 * These are the map privacy profiles; labels can differ from names, so DATING shows "Connections".
 */
package com.renvotro.midnightmessenger.location

enum class MapPrivacyProfile(val label: String) {
    PERSONAL("Personal"),
    BUSINESS("Business"),
    DATING("Connections"),
    ANONYMOUS("Hidden profile"),
}
