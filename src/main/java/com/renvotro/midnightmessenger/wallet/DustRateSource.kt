package com.renvotro.midnightmessenger.wallet

/** Where the per-hour rate in a [DustRate] came from. */
enum class DustRateSource {
    /** Reported by the SDK. */
    SDK,

    /** Measured from successive wallet snapshots. */
    MEASURED,
}
