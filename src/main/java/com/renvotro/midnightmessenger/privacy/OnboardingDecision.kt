/*
 * The outcome of OnboardingPolicy.advance, where the wallet-backup block is checked first.
 */
package com.renvotro.midnightmessenger.privacy

enum class OnboardingDecision {
    CONTINUE,
    BLOCKED_WALLET_BACKUP,
    BLOCKED_REQUIRED_REVIEW,
    COMPLETE,
}
