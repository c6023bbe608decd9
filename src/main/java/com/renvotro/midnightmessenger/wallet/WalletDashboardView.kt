/*
 * WalletDashboardPolicy.resolve builds this by position, so reordering the String fields would
 * silently swap their texts.
 */
package com.renvotro.midnightmessenger.wallet

data class WalletDashboardView(
    val title: String,
    val detail: String,
    val network: String,
    val freshness: String,
    val busy: Boolean,
    val canReveal: Boolean,
    val action: String
)
