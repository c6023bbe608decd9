/*
 * Result of DeveloperBridgeSecurity.evaluate: Allowed, or Blocked with a readable reason.
 */
package com.renvotro.midnightmessenger.wallet

internal sealed interface DeveloperBridgeDecision {
    data object Allowed : DeveloperBridgeDecision
    data class Blocked(val reason: String) : DeveloperBridgeDecision
}
