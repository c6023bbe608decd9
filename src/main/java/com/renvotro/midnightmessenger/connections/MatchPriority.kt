/*
 * Three match priorities, each carrying a display label.
 */
package com.renvotro.midnightmessenger.connections

enum class MatchPriority(val label: String) {
    REQUIRED("Must match"),
    PREFERRED("Prefer"),
    ANY("No preference")
}
