package com.renvotro.midnightmessenger.signal

/** why a call ended. */
enum class CallEnd { HUNG_UP, DECLINED, BUSY, NO_ANSWER, MISSED, FAILED, DROPPED }
