package com.renvotro.midnightmessenger.signalpilot

/** Kayıtları verilen bağlama bağlı olarak mühürler ve açar. */
interface RecordSealer {
    fun seal(plaintext: ByteArray, context: ByteArray): ByteArray

    /**
     * Must receive the same context that was passed to seal.
     */
    fun open(sealed: ByteArray, context: ByteArray): ByteArray
}
