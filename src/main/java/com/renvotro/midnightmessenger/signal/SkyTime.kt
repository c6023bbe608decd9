package com.renvotro.midnightmessenger.signal

/** Time-of-day palette of the device clock. */
enum class SkyTime(val label: String) { DAWN("Dawn"), DAY("Day"), DUSK("Dusk"), NIGHT("Night") }
