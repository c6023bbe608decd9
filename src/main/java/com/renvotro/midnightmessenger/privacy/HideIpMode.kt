package com.renvotro.midnightmessenger.privacy

/**
 * The "hide my IP" transport mode.
 */
enum class HideIpMode { OFF, CELLS, TOR }
