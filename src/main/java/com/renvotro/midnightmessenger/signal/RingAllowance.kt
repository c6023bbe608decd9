package com.renvotro.midnightmessenger.signal

/** How audibly to ring. */
enum class RingAllowance { SOUND_AND_VIBRATION, VIBRATION_ONLY, SILENT }
