/*
 * Bundles an amount, an action, today's spending so far and whether the contract is recognized.
 */
package com.renvotro.midnightmessenger.wallet

data class DustAuthorizationRequest(val amount: DustMicros, val action: SelectivePrivacyAction, val spentToday: DustMicros, val recognizedContract: Boolean)
