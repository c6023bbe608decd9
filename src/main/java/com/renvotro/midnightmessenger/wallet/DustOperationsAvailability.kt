/*
 * Five named availability states for DUST operations; the enum itself carries no behaviour.
 */
package com.renvotro.midnightmessenger.wallet

enum class DustOperationsAvailability {
    CONNECT_WALLET,
    UNLOCK_TO_VIEW,
    LIVE,
    REFRESH_REQUIRED,
    INVALID,
}
