/*
 * Decides whether onboarding may proceed. An unconfirmed wallet backup blocks first, then missing
 * reviews block completion.
 */
package com.renvotro.midnightmessenger.privacy

object OnboardingPolicy {
    fun advance(state: OnboardingState): OnboardingDecision {
        // This applies only at PERMISSIONS or COMPLETE, so an unbacked wallet at WALLET_BACKUP
        // still gives CONTINUE.
        if (state.walletCreated && !state.walletBackupConfirmed &&
            state.step in setOf(OnboardingStep.PERMISSIONS, OnboardingStep.COMPLETE)) {
            return OnboardingDecision.BLOCKED_WALLET_BACKUP
        }
        // The review flags matter only at COMPLETE.
        if (state.step == OnboardingStep.COMPLETE &&
            (!state.privacyPresetChosen || !state.discoveryReviewed || !state.permissionsExplained)) {
            return OnboardingDecision.BLOCKED_REQUIRED_REVIEW
        }
        return if (state.step == OnboardingStep.COMPLETE) OnboardingDecision.COMPLETE else OnboardingDecision.CONTINUE
    }
}
