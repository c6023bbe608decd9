/*
 * Holds one on/off switch for each discovery method, and all four are off by default.
 */
package com.renvotro.midnightmessenger.discovery

data class DiscoveryPreferences(
    val usernameEnabled: Boolean = false,
    val phoneNumberEnabled: Boolean = false,
    val qrCodeEnabled: Boolean = false,
    val addressBookEnabled: Boolean = false,
) {
    /**
     * Lists all four flags by name, since the class holds no other state.
     */
    override fun toString(): String =
        "DiscoveryPreferences(usernameEnabled=$usernameEnabled, " +
            "phoneNumberEnabled=$phoneNumberEnabled, qrCodeEnabled=$qrCodeEnabled, " +
            "addressBookEnabled=$addressBookEnabled)"
}
