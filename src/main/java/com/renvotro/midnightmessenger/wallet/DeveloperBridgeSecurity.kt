/*
 * Checks a bridge configuration with ordered guards and returns Blocked with the first failing
 * reason, otherwise Allowed; destroyToken zero-fills the token array in place.
 */
package com.renvotro.midnightmessenger.wallet

internal object DeveloperBridgeSecurity {
    fun evaluate(configuration: DeveloperBridgeConfiguration): DeveloperBridgeDecision {
        if (!configuration.debugBuild) {
            return DeveloperBridgeDecision.Blocked("Developer bridge is disabled in release builds")
        }

        if (configuration.network == WalletNetwork.MAINNET) {
            return DeveloperBridgeDecision.Blocked("Developer bridge cannot access Mainnet")
        }

        if (configuration.endpoint.scheme != "http") {
            return DeveloperBridgeDecision.Blocked("ADB bridge must use loopback HTTP")
        }

        if (configuration.endpoint.host !in setOf("127.0.0.1", "localhost")) {
            return DeveloperBridgeDecision.Blocked("Developer bridge must remain on loopback")
        }

        // URI.getPort returns -1 when the URI names no port, and this range rejects that as well
        // as ports below 1024.
        if (configuration.endpoint.port !in 1024..65535) {
            return DeveloperBridgeDecision.Blocked("Invalid developer bridge port")
        }

        // Counts characters, not bytes: a 31-character token is blocked and a 32-character token
        // passes.
        if (configuration.bearerToken.size < 32) {
            return DeveloperBridgeDecision.Blocked("Developer bridge token is too short")
        }

        return DeveloperBridgeDecision.Allowed
    }
}

/**
 * Overwrites the array itself, and data class copy() shares that array, so copies also see the
 * cleared token.
 */
internal fun DeveloperBridgeConfiguration.destroyToken() {
    bearerToken.fill('\u0000')
}
