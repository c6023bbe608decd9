package com.renvotro.midnightmessenger.signal

/** Marks the direct call of generation [gen] as connected. */
internal fun markDirectConnected(gen: Long) = SignalCalls.directConnected(gen)
