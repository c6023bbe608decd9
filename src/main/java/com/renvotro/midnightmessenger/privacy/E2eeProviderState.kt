package com.renvotro.midnightmessenger.privacy

/** Availability of the selected audited provider. */
enum class E2eeProviderState {
    NOT_CONNECTED,

    INITIALIZING,

    /**
     * Only READY lets E2eeSessionPolicy get past its first check.
     */
    READY,

    DEGRADED,

    SECURITY_HOLD
}
