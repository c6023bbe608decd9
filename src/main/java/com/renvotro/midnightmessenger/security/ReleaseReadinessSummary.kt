/*
 * Carries what ReleaseReadinessPolicy.summarize returns: check counts, floored percent and phase.
 */
package com.renvotro.midnightmessenger.security

data class ReleaseReadinessSummary(
    val completedChecks: Int,
    val totalChecks: Int,
    val percent: Int,
    val phase: ReadinessPhase,
)
