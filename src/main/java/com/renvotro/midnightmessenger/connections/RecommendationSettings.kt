/*
 * Construction throws IllegalArgumentException unless the percent is within 0–100 and the daily
 * cap is within 1–50.
 */
package com.renvotro.midnightmessenger.connections

data class RecommendationSettings(
    val enabled: Boolean = true,
    val minimumMatchPercent: Int = 65,
    val showSuccessfulCategories: Boolean = true,
    val maximumRecommendationsPerDay: Int = 12
) {
    init {
        require(minimumMatchPercent in 0..100)
        require(maximumRecommendationsPerDay in 1..50)
    }
}
