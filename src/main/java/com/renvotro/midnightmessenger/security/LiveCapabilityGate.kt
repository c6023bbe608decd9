/*
 * Maps a capability and a set of release-evidence flags to ENABLE or KEEP_LOCKED. The decision
 * uses only plain boolean conjunctions, with no state kept between calls, so the same evidence
 * always gives the same decision. The when covers every LiveCapability value without an else, so
 * adding an enum value fails compilation until a branch is written here.
 */
package com.renvotro.midnightmessenger.security

object LiveCapabilityGate {
    fun evaluate(capability: LiveCapability, evidence: ReleaseEvidence): ReleaseDecision {
        // Every branch ANDs this in, so one failed build, unit or physical-device test locks every
        // capability whatever the other evidence says.
        val baseline = evidence.androidBuildPassed &&
            evidence.unitTestsPassed &&
            evidence.physicalDeviceTestsPassed
        return when (capability) {
            // PRIVATE_SEND and PRIVATE_CALLS differ only in threatModelReviewed versus
            // privateCallsReviewed.
            LiveCapability.PRIVATE_SEND ->
                if (baseline && evidence.auditedE2eeConnected && evidence.threatModelReviewed &&
                    evidence.independentSecurityReviewPassed
                ) {
                    ReleaseDecision.ENABLE
                } else {
                    ReleaseDecision.KEEP_LOCKED
                }
            LiveCapability.PRIVATE_CALLS ->
                if (baseline && evidence.auditedE2eeConnected && evidence.privateCallsReviewed &&
                    evidence.independentSecurityReviewPassed
                ) {
                    ReleaseDecision.ENABLE
                } else {
                    ReleaseDecision.KEEP_LOCKED
                }
            // MMS and carrier group text share one rule, baseline plus the reviewed codec flag,
            // and need no security review.
            LiveCapability.MMS_SEND, LiveCapability.CARRIER_GROUP_TEXT ->
                if (baseline && evidence.reviewedMmsCodecConnected) {
                    ReleaseDecision.ENABLE
                } else {
                    ReleaseDecision.KEEP_LOCKED
                }
            LiveCapability.RCS_SEND ->
                if (baseline && evidence.authorizedRcsServiceConnected &&
                    evidence.rcsInteroperabilityVerified && evidence.rcsPrivacyBehaviorReviewed
                ) {
                    ReleaseDecision.ENABLE
                } else {
                    ReleaseDecision.KEEP_LOCKED
                }
            LiveCapability.MIDNIGHT_PROOFS ->
                if (baseline && evidence.officialWalletSdkConnected && evidence.preprodNightDustVerified) {
                    ReleaseDecision.ENABLE
                } else {
                    ReleaseDecision.KEEP_LOCKED
                }
            // Superset of the MIDNIGHT_PROOFS conditions, adding the recovery ceremony, the threat
            // model and the independent review.
            LiveCapability.WALLET_TRANSACTION ->
                if (baseline && evidence.officialWalletSdkConnected && evidence.preprodNightDustVerified &&
                    evidence.recoveryCeremonyVerified && evidence.threatModelReviewed &&
                    evidence.independentSecurityReviewPassed
                ) {
                    ReleaseDecision.ENABLE
                } else {
                    ReleaseDecision.KEEP_LOCKED
                }
            // Same flags as WALLET_TRANSACTION plus mainnetExplicitlyApproved, so MAINNET can be
            // ENABLE only when WALLET_TRANSACTION is.
            LiveCapability.MAINNET ->
                if (baseline && evidence.officialWalletSdkConnected && evidence.preprodNightDustVerified &&
                    evidence.recoveryCeremonyVerified && evidence.threatModelReviewed &&
                    evidence.independentSecurityReviewPassed && evidence.mainnetExplicitlyApproved
                ) {
                    ReleaseDecision.ENABLE
                } else {
                    ReleaseDecision.KEEP_LOCKED
                }
        }
    }
}
