/*
 * Outcomes that RecoveryCeremonyPolicy.advance returns when asked to move on.
 */
package com.renvotro.midnightmessenger.wallet

enum class RecoveryAdvanceDecision {
    ADVANCE,
    COMPLETE,
    NEED_CHECKLIST,
    NEED_AUTHENTICATION
}
