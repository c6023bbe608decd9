package com.renvotro.midnightmessenger.calling

/** One place a call's sound can come out, as the picker offers it. */
data class AudioRouteOption(
    val kind: AudioRouteKind,
    val name: String? = null,
    val key: String = kind.name,
) {
    /**
     * Wired and Bluetooth share the one headset slot when a tap cycles routes.
     */
    val headset: Boolean get() = kind == AudioRouteKind.WIRED || kind == AudioRouteKind.BLUETOOTH
}
