package com.renvotro.midnightmessenger.ui

/** Spacing between message rows: the relaxed reading rhythm or a tightened column. */
enum class CommunityLayout {
    /**
     * Matched by name when restoring, so renaming an entry sends saved values back to ROOMY.
     */
    ROOMY,
    COMPACT,
    ;

    companion object {
        /** Unknown stored values fall back to the relaxed reading rhythm. */
        fun from(stored: String?): CommunityLayout =
            entries.firstOrNull { it.name == stored } ?: ROOMY
    }
}
