package com.renvotro.midnightmessenger.signal

/** State of a peer's ring. */
internal enum class RingState { NONE, UNSEEN, SEEN, MUTED }
