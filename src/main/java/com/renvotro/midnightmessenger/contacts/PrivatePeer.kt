/*
 * Holds a peer's account id, names and avatar; title prefers a non-blank display name, then
 * "@username", then a fixed label; toString hides all fields.
 */
package com.renvotro.midnightmessenger.contacts

class PrivatePeer(
    val accountId: String,
    val username: String?,
    val displayName: String?,
    val avatarJpeg: ByteArray? = null
) {
    val title: String
        get() = displayName?.takeIf(String::isNotBlank)
            ?: username?.let { "@$it" }
            ?: "CarrierMSG contact"

    override fun toString(): String = "PrivatePeer(redacted)"
}
