/*
 * Scores release evidence by counting how many of its fourteen boolean checks hold, then picks a
 * readiness phase from the strongest milestone present.
 */
package com.renvotro.midnightmessenger.security

object ReleaseReadinessPolicy {
    fun summarize(evidence: ReleaseEvidence): ReleaseReadinessSummary {
        // Mainnet approval is not counted as a readiness check.
        val checks = listOf(
            evidence.androidBuildPassed, evidence.unitTestsPassed, evidence.physicalDeviceTestsPassed,
            evidence.auditedE2eeConnected, evidence.privateCallsReviewed, evidence.reviewedMmsCodecConnected,
            evidence.officialWalletSdkConnected, evidence.preprodNightDustVerified,
            evidence.recoveryCeremonyVerified, evidence.threatModelReviewed,
            evidence.independentSecurityReviewPassed,
            evidence.authorizedRcsServiceConnected, evidence.rcsInteroperabilityVerified,
            evidence.rcsPrivacyBehaviorReviewed,
        )
        val completed = checks.count { it }
        // Branches are tested top to bottom, so evidence with device tests and the security review
        // passed but preprodNightDustVerified false lands in SECURITY_REVIEW, not PREPROD_PILOT.
        val phase = when {
            completed == checks.size -> ReadinessPhase.RELEASE_CANDIDATE
            evidence.independentSecurityReviewPassed && evidence.preprodNightDustVerified -> ReadinessPhase.PREPROD_PILOT
            evidence.physicalDeviceTestsPassed -> ReadinessPhase.SECURITY_REVIEW
            evidence.androidBuildPassed -> ReadinessPhase.DEVICE_VALIDATION
            else -> ReadinessPhase.PROTOTYPE_COMPLETE
        }
        // Integer division floors the percent: 13 of 14 gives 1300 / 14 = 92, and only all 14
        // reach 100.
        return ReleaseReadinessSummary(completed, checks.size, completed * 100 / checks.size, phase)
    }
}
