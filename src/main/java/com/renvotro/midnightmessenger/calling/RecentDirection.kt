package com.renvotro.midnightmessenger.calling

/** Which way a recent call went, already decided the way the list shows it. */
enum class RecentDirection { OUTGOING, INCOMING, MISSED, NO_ANSWER }
