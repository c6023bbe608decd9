package com.renvotro.midnightmessenger.signalpilot

/** One wallet address with an optional label. */
data class ProfileWallet(
    val chain: String,
    val network: String,
    val address: String,
    val label: String? = null,
)
