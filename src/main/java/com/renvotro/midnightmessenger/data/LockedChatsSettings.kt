/*
 * Holds the locked chat ids and a hideRow flag; toString shows only the id count.
 */
package com.renvotro.midnightmessenger.data

data class LockedChatsSettings(
    val ids: Set<String> = emptySet(),
    val hideRow: Boolean = false
) { override fun toString(): String = "LockedChatsSettings(count=${ids.size}, hideRow=$hideRow)" }
