/*
 * A snapshot of onboarding progress that OnboardingPolicy reads to decide whether to continue,
 * block or complete.
 */
package com.renvotro.midnightmessenger.privacy

data class OnboardingState(
    val step: OnboardingStep,
    val privacyPresetChosen: Boolean,
    val discoveryReviewed: Boolean,
    val walletCreated: Boolean,
    val walletBackupConfirmed: Boolean,
    val permissionsExplained: Boolean,
)
