package com.renvotro.midnightmessenger.media

import java.time.Instant

/** Per-photo access rules; saving and forwarding are off by default. */
data class SelectiveMediaPolicy(
    val mediaId: String,
    val criteria: List<MediaCriterion>,
    val expiresAt: Instant?,
    val maximumViews: Int?,
    val allowSave: Boolean = false,
    val allowForward: Boolean = false,
)
