/*
 * Holds one globe cell's read-only fields; shield, aiHosts and mine have defaults.
 */
package com.renvotro.midnightmessenger.signal

class GlobeCell(
    val id: String,
    val label: String,
    val home: Boolean,
    val online: Boolean,
    val lat: Float,
    val lon: Float,
    val declared: Boolean,
    val local: Int?,
    val shield: ShieldState? = null,
    val aiHosts: Int = 0,
    val mine: Boolean = false
)
