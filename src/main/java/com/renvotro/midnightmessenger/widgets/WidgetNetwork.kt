package com.renvotro.midnightmessenger.widgets

/**
 * The relay network's position, the shield mode and the home code, carried
 * together because the Network widget presents them together.
 *
 * Plain data, so everything downstream of the bridge is a pure function of it.
 */
data class WidgetNetwork(
    /** When the bridge last reported. */
    val readAt: Long,
    /** Whether the bridge reported at all. */
    val available: Boolean,
    /** Whether cellular is up. */
    val cellsOn: Boolean,
    /** Reachable relays, and how many are known. */
    val online: Int,
    val total: Int,
    /** The home's code, or null. */
    val homeCode: String?,
    /** The shield mode's key, or null. */
    val shield: String?,
)
