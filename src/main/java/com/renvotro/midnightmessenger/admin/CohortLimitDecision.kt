/*
 * Lists the outcomes FounderAnalyticsPolicy.evaluateCohortLimit can return for a proposed limit.
 */
package com.renvotro.midnightmessenger.admin

enum class CohortLimitDecision {
    ALLOW,
    INVALID_LIMIT,
    INSUFFICIENT_CAPACITY,
    REQUIRES_STRONG_AUTH,
}
