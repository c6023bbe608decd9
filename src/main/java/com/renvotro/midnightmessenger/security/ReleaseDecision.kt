/*
 * Outcome of LiveCapabilityGate.evaluate: ENABLE when every required flag holds, otherwise
 * KEEP_LOCKED.
 */
package com.renvotro.midnightmessenger.security

enum class ReleaseDecision {
    ENABLE,
    KEEP_LOCKED,
}
