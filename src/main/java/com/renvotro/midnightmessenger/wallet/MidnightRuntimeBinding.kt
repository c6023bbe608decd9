/*
 * Tracks whether a runtime endpoint has proved itself. acceptReady can succeed once, within a
 * minute of start and while in the foreground, if the origin, network and endpoint identity and
 * both 32-byte hashes match. owns rechecks foreground state, age and endpoint on every call. Any
 * failed check closes the binding for good and zeroes the stored hashes, and all three methods
 * lock on the instance.
 */
package com.renvotro.midnightmessenger.wallet

import java.security.MessageDigest

class MidnightRuntimeBinding(
    private val network: MidnightVaultNetwork,
    documentHash: ByteArray,
    workerHash: ByteArray,
    private val endpoint: Any,
    private val started: Long,
    private val foreground: () -> Boolean
) : AutoCloseable {
    private val expectedDocument = documentHash.copyOf().also { require(it.size == 32) }
    private val expectedWorker = workerHash.copyOf().also { require(it.size == 32) }
    private var ready = false
    private var closed = false

    @Synchronized
    fun acceptReady(
        origin: String,
        observedDocument: ByteArray,
        observedWorker: ByteArray,
        observedNetwork: MidnightVaultNetwork,
        observedEndpoint: Any,
        now: Long
    ) {
        try {
            // Rejects a second readiness, so the binding becomes ready at most once.
            check(!closed && !ready && foreground() && fresh(now))
            check(origin == "https://midnight-runtime.invalid/runtime.html" &&
                observedNetwork === network &&
                observedEndpoint === endpoint)
            check(MessageDigest.isEqual(expectedDocument, observedDocument) &&
                MessageDigest.isEqual(expectedWorker, observedWorker))
            ready = true
        } catch (error: Throwable) {
            // Every failure, including an exception from the foreground callback, closes the
            // binding before rethrowing, so a rejected attempt cannot be retried.
            close()
            throw error
        }
    }

    /**
     * Bounding started keeps started + 60000 from overflowing; for example, started 1000 accepts
     * now from 1000 through 60999.
     */
    private fun fresh(now: Long): Boolean =
        started in 0L..Long.MAX_VALUE - 60_000L &&
            now >= started &&
            now < started + 60_000L

    @Synchronized fun owns(observedEndpoint: Any, now: Long): Boolean {
        val valid = foreground() && fresh(now) && observedEndpoint === endpoint
        // Once closed, the result stays false even if later checks pass.
        if (!valid) close()
        return ready && !closed
    }

    @Synchronized override fun close() {
        closed = true
        ready = false
        expectedDocument.fill(0)
        expectedWorker.fill(0)
    }

    override fun toString(): String = "MidnightRuntimeBinding(redacted)"
}
