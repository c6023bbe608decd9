package com.renvotro.midnightmessenger.signalpilot

import java.util.UUID
import org.signal.libsignal.zkgroup.profiles.ProfileKey

/**
 * Sealed Sender access keys and the mapping between account IDs and UUIDs.
 *
 * The access key is derived from the profile key alone.
 */
object UnidentifiedAccess {

    /** libsignal's profile keys are 32 bytes; its access keys are 16. */
    const val PROFILE_KEY_BYTES = 32
    const val ACCESS_KEY_BYTES = 16

    /**
     * The input is a PROFILE_KEY_BYTES profile key, and the result is ACCESS_KEY_BYTES long.
     */
    fun accessKey(profileKey: ByteArray): ByteArray =
        ProfileKey(profileKey).deriveAccessKey()

    /** The UUID rendering of an account hex: 8-4-4-4-12 hyphenated groups. */
    fun uuidOf(accountId: String): UUID {
        val hex = AccountId.requireValid(accountId)
        // The offsets assume 32 hex chars (8+4+4+4+12).
        return UUID.fromString(
            "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-" +
                "${hex.substring(16, 20)}-${hex.substring(20)}",
        )
    }

    /** The account hex for a UUID string, or null if it is malformed. */
    fun accountOf(uuid: String): String? {
        // Lowercasing and stripping hyphens makes this the inverse of uuidOf.
        val hex = uuid.lowercase().replace("-", "")
        return if (AccountId.isValid(hex)) hex else null
    }
}
