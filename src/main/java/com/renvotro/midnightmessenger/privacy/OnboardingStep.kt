/*
 * The onboarding steps. OnboardingPolicy treats only PERMISSIONS and COMPLETE specially.
 */
package com.renvotro.midnightmessenger.privacy

enum class OnboardingStep {
    WELCOME,
    PRIVACY_PRESET,
    DISCOVERY,
    WALLET_CHOICE,
    WALLET_BACKUP,
    PERMISSIONS,
    COMPLETE,
}
