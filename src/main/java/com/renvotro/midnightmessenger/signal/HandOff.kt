package com.renvotro.midnightmessenger.signal

/** The two ways a file can be handed off: opened in another app, or shared. */
internal enum class HandOff { OPEN_IN, SHARE }
