package com.renvotro.midnightmessenger.ui

/** One check that feeds the privacy score. */
data class PrivacyCheck(
    val id: String,
    val title: String,
    /** What the check found right now. */
    val status: String,
    /** 0..1 fraction of this check that is done. */
    val progress: Float,
    /** How many points this check is worth. 0 means it is shown but not scored. */
    val weight: Int,
    /** Label of the fix action; null when there is none. */
    val fixLabel: String? = null,
)
