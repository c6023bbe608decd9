package com.renvotro.midnightmessenger.wallet

/** Outcome of restoring a wallet into the shared test-wallet store. */
enum class WalletRestoreResult {
    /** The entropy is sealed in the store. */
    Restored,

    /** The store is being replaced by another restore; nothing was written. */
    Closing,

    /** The store could not take the entropy; the previous wallet stays. */
    Unavailable,
}
