/*
 * Pairs the settings with a load status: ready after a successful read, failed after a failed one;
 * ids forwards to settings.
 */
package com.renvotro.midnightmessenger.data

data class LockedChatsState(
    val ready: Boolean = false,
    val failed: Boolean = false,
    val settings: LockedChatsSettings = LockedChatsSettings()
) {
    val ids: Set<String> get() = settings.ids
    override fun toString(): String = "LockedChatsState(ready=$ready, failed=$failed, $settings)"
}
