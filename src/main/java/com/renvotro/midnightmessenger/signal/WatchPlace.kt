package com.renvotro.midnightmessenger.signal

/** Where the watch surface is currently mounted. */
enum class WatchPlace { CALL_SCREEN, VIDEO, APP }
