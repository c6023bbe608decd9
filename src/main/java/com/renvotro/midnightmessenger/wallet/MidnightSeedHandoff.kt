package com.renvotro.midnightmessenger.wallet

import javax.crypto.Cipher

// Single-use handoff of the SDK seed to a sink. The vault access is always
// closed after send; the sink is retired when sending fails or on close.
class MidnightSeedHandoff(
    private val access: MidnightVaultAccess,
    private val sink: MidnightSeedSink
) : AutoCloseable {
    private var used = false
    private var retired = false

    @Synchronized
    fun send(
        authorized: Cipher,
        now: Long
    ) {
        if (used) {
            throw IllegalStateException("Midnight handoff consumed")
        }
        // Marked consumed before the seed is read, so even a failed send cannot be retried.
        used = true
        try {
            access.withSdkSeed(authorized, now) { seed ->
                sink.sendBorrowedSeed(seed)
            }
        } catch (t: Throwable) {
            try {
                retire()
            } catch (suppressed: Throwable) {
                // Throwable.addSuppressed throws when given itself, so skip it when retire rethrew
                // t.
                if (suppressed !== t) {
                    t.addSuppressed(suppressed)
                }
            }
            throw t
        } finally {
            access.close()
        }
    }

    private fun retire() {
        if (retired) {
            return
        }
        sink.retire()
        retired = true
    }

    @Synchronized
    override fun close() {
        // Marked used so that a send after close throws.
        used = true
        try {
            access.close()
        } finally {
            retire()
        }
    }

    override fun toString(): String = "MidnightSeedHandoff(redacted)"
}
