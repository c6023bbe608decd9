package com.renvotro.midnightmessenger.cherami

/** Every field except [intent] defaults to an empty string. */
data class CherAmiRoute(
    val intent: CherAmiIntent,
    val arg: String = "",
    val amount: String = "",
    val from: String = "",
    val to: String = "",
    val coin: String = "",
    val vs: String = "",
    val kind: String = "",
)
