package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult

/** Hides the signup-referral panel again when its composable leaves composition. */
internal class SignupReferralHider : DisposableEffectResult {
    override fun dispose() {
        // Reset the shared flag so the panel stays hidden until something shows it again.
        SignupReferralVisibility.showing.value = false
    }
}
