/*
 * The features whose switch-on LiveCapabilityGate.evaluate decides, one branch each.
 */
package com.renvotro.midnightmessenger.security

enum class LiveCapability {
    PRIVATE_SEND,
    PRIVATE_CALLS,
    MMS_SEND,
    CARRIER_GROUP_TEXT,
    RCS_SEND,
    MIDNIGHT_PROOFS,
    WALLET_TRANSACTION,
    MAINNET,
}
