package com.renvotro.midnightmessenger.signal

/** Which side of a conversation: the other party or you. */
internal enum class Side { THEM, YOU }
