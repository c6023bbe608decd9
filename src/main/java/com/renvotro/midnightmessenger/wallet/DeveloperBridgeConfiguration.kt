/*
 * Holds the endpoint, network, token and build flag that DeveloperBridgeSecurity.evaluate checks.
 */
package com.renvotro.midnightmessenger.wallet

import java.net.URI

data class DeveloperBridgeConfiguration(
    val endpoint: URI,
    val network: WalletNetwork,
    val bearerToken: CharArray,
    val debugBuild: Boolean,
)
