package com.renvotro.midnightmessenger.signalpilot

/** Why a flush pass stopped; [word] is the lowercase name of each reason. */
enum class FlushStop(val word: String) {
    DONE("done"),
    NETWORK("network"),
    RELAY_BUSY("relay_busy"),
    MOVED("moved"),
    DAY_ONE("day_one"),
    SIGNED_OUT("signed_out");
}
