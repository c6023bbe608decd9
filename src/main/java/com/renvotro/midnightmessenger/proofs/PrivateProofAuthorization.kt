/*
 * Groups what a proof-spending decision needs: the quote, wallet snapshot, automatic policy, dust
 * spent today, consent and biometric flags, and a caller-supplied current time.
 */
package com.renvotro.midnightmessenger.proofs

import com.renvotro.midnightmessenger.wallet.DustAuthorizationPolicy
import com.renvotro.midnightmessenger.wallet.DustMicros
import com.renvotro.midnightmessenger.wallet.MidnightWalletSnapshot

import java.time.Instant

data class PrivateProofAuthorization(
    val quote: PrivateProofQuote,
    val wallet: MidnightWalletSnapshot,
    val automaticPolicy: DustAuthorizationPolicy,
    val spentToday: DustMicros,
    val explicitConsent: Boolean,
    val freshBiometricApproval: Boolean,
    val now: Instant
)
