/*
 * Holds a name, optional photo bytes and a key string.
 */
package com.renvotro.midnightmessenger.signal

class CallWho(
    val name: String,
    val photo: ByteArray?,
    val key: String,
)
