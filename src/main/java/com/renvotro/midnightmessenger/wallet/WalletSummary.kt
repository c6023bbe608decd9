/*
 * Immutable snapshot pairing an account id with two display strings and a network.
 */
package com.renvotro.midnightmessenger.wallet

data class WalletSummary(val accountId: String, val nightDisplay: String, val dustDisplay: String, val network: WalletNetwork)
