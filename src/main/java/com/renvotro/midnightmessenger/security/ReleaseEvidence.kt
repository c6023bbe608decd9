/*
 * Holds one yes-or-no flag per item of release evidence, which ReleaseReadinessPolicy.summarize
 * turns into a scored readiness summary.
 */
package com.renvotro.midnightmessenger.security

/**
 * The three RCS flags default to false, so a caller that omits them can never reach a full score.
 */
data class ReleaseEvidence(
    val androidBuildPassed: Boolean,
    val unitTestsPassed: Boolean,
    val physicalDeviceTestsPassed: Boolean,
    val auditedE2eeConnected: Boolean,
    val privateCallsReviewed: Boolean,
    val reviewedMmsCodecConnected: Boolean,
    val officialWalletSdkConnected: Boolean,
    val preprodNightDustVerified: Boolean,
    val recoveryCeremonyVerified: Boolean,
    val threatModelReviewed: Boolean,
    val independentSecurityReviewPassed: Boolean,
    val mainnetExplicitlyApproved: Boolean,
    val authorizedRcsServiceConnected: Boolean = false,
    val rcsInteroperabilityVerified: Boolean = false,
    val rcsPrivacyBehaviorReviewed: Boolean = false,
)
