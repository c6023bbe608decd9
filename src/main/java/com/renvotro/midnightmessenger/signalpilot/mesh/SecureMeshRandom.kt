/*
 * Supplies mesh randomness by passing each call straight to a SecureRandom, a fresh default
 * instance unless one is given.
 */
package com.renvotro.midnightmessenger.signalpilot.mesh

import java.security.SecureRandom

/** [MeshRandom] backed by the platform [SecureRandom]. */
class SecureMeshRandom(private val r: SecureRandom = SecureRandom()) : MeshRandom {
    override fun nextBytes(bytes: ByteArray) {
        r.nextBytes(bytes)
    }

    /**
     * Returns 0 until bound; SecureRandom throws IllegalArgumentException for a bound of zero or
     * less.
     */
    override fun nextInt(bound: Int): Int = r.nextInt(bound)
}
