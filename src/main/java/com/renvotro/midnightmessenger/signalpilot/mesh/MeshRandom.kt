/*
 * Supplies random bytes and bounded integers to the mesh code.
 */
package com.renvotro.midnightmessenger.signalpilot.mesh

/** Randomness source. */
interface MeshRandom {
    fun nextBytes(bytes: ByteArray)

    fun nextInt(bound: Int): Int
}
