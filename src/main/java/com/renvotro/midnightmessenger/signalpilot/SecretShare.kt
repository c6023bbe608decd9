package com.renvotro.midnightmessenger.signalpilot

/** One share of a split secret: its index and its bytes. */
class SecretShare(val index: Int, val bytes: ByteArray) {
    /** Overwrite this share's bytes with zeros, minimizing their lifetime in memory. */
    fun wipe() {
        // Zeroes the array in place for every holder of this reference.
        bytes.fill(0)
    }
}
