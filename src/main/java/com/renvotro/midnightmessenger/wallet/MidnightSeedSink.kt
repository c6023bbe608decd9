package com.renvotro.midnightmessenger.wallet

interface MidnightSeedSink {
    // The seed array is borrowed for the duration of the call only.
    fun sendBorrowedSeed(seed: ByteArray)

    /**
     * Called by the handoff after a failed send or on close.
     */
    fun retire()
}
