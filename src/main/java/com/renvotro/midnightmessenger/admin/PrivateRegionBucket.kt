package com.renvotro.midnightmessenger.admin

/** A broad region with its aggregated user count. */
data class PrivateRegionBucket(
    val broadRegion: String,
    val userCount: Long,
)
