package com.renvotro.midnightmessenger.mesh

/**
 * Defaults describe a mesh that is off, but internet defaults to true. nearby is the total; the
 * per-radio counts only break it down, and zero ones are left out when shown.
 */
data class MeshStatus(
    val enabled: Boolean = false,
    val active: Boolean = false,
    val nearby: Int = 0,
    val nearbyBluetooth: Int = 0,
    val nearbyWifi: Int = 0,
    val nearbyWifiDirect: Int = 0,         // peers connected over Wi-Fi Direct (Android)
    val wifiDirect: Boolean = false,       // Wi-Fi Direct (Android) is available at all
    val carrying: Int = 0,
    val waiting: Int = 0,
    val carried: Int = 0,
    val handedOwn: Int = 0,
    val received: Int = 0,
    val scanning: Boolean = false,
    val bluetoothOn: Boolean = false,
    val permissionsOk: Boolean = false,
    val onWifi: Boolean = false,           // currently on a Wi-Fi network
    val internet: Boolean = true,
    val radios: List<String> = emptyList(),   // which radios are in use right now
    val note: String = "",                 // why it is not running, user-legible
    val nearbyV2: Int = 0,

    val vaccinated: Int = 0,
    val protest: Boolean = false,
    val quiet: Boolean = false,
)
