package com.renvotro.midnightmessenger.signal

/** the visible phases of a call. */
enum class CallPhase { RINGING_IN, CALLING_OUT, CONNECTING, IN_CALL, ENDED }
