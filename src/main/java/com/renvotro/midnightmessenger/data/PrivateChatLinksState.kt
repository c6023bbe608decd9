/*
 * Immutable snapshot of the link map and load flags; toString prints only the entry count, never
 * the links.
 */
package com.renvotro.midnightmessenger.data

data class PrivateChatLinksState(
    val ready: Boolean = false,
    val failed: Boolean = false,
    val entries: Map<String, PrivateChatLink> = emptyMap()
) {
    override fun toString() =
        "PrivateChatLinksState(ready=$ready, failed=$failed, count=${entries.size})"
}
