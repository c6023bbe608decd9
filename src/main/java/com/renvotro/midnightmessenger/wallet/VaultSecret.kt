package com.renvotro.midnightmessenger.wallet

/**
 * Values are never rendered by [toString] and are cleared best-effort as soon
 * as use ends.
 */
class VaultSecret(private val bytes: ByteArray) : AutoCloseable {

    private var closed = false

    @Synchronized
    fun <T> consume(block: (ByteArray) -> T): T {
        // Usable once: consume closes afterwards, so later calls fail here.
        check(!closed) { "Vault material is locked" }
        return try {
            block(bytes)
        } finally {
            // Runs even if block throws, so the bytes are always wiped.
            close()
        }
    }

    @Synchronized
    override fun close() {
        bytes.fill(0)
        closed = true
    }

    override fun toString(): String = "VaultSecret(redacted)"
}
