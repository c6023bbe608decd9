package com.renvotro.midnightmessenger.calling

/** Which way a recent call went, already decided the way the list shows it. */
internal enum class RecentDirection { OUTGOING, INCOMING, MISSED, NO_ANSWER }
