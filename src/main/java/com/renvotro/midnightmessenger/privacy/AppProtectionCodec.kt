/*
 * Converts settings to and from four pipe-separated fields, with the version 1 first; for example,
 * enabled with FIVE_MINUTES and no screen protection encodes to 1|1|FIVE_MINUTES|0.
 */
package com.renvotro.midnightmessenger.privacy

/** Versioned settings payload. */
object AppProtectionCodec {
    fun encode(value: AppProtectionSettings): String =
        listOf(
            "1",
            if (value.enabled) "1" else "0",
            value.delay.name,
            if (value.protectScreens) "1" else "0"
        ).joinToString("|")

    /**
     * Throws for input over 100 characters, a wrong field count or version, flags other than 0 or
     * 1, or an unknown delay name.
     */
    fun decode(value: String): AppProtectionSettings {
        require(value.length <= 100)
        val fields = value.split('|')
        require(fields.size == 4 && fields[0] == "1")
        require(fields[1] in setOf("0", "1") && fields[3] in setOf("0", "1"))
        return AppProtectionSettings(
            enabled = fields[1] == "1",
            delay = AutoLockDelay.valueOf(fields[2]),
            protectScreens = fields[3] == "1"
        )
    }
}
