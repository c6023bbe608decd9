package com.renvotro.midnightmessenger.signalpilot

/**
 * The operator-set lifecycle status of a report. [NEW] is the default.
 */
enum class ReportStatus(val id: String, val label: String) {
    NEW("new", "New"),
    REVIEWING("reviewing", "Reviewing"),
    RESOLVED("resolved", "Resolved");

    companion object {
        /** Parse a stored [id]; unknown/null → [NEW]. */
        fun of(id: String?): ReportStatus =
            entries.find { it.id == id } ?: NEW
    }
}
