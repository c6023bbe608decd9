package com.renvotro.midnightmessenger.signalpilot

/**
 * A reference to an encrypted profile photo: [id] names the blob, [key] and
 * [digest] are its key and digest.
 */
class ProfilePhotoRef(
    val id: String,
    val key: ByteArray,
    val digest: ByteArray,
    val mime: String,
    val size: Long,
) {
    /**
     * key and digest are compared by content, since ByteArray equality alone is identity.
     */
    override fun equals(other: Any?): Boolean =
        other is ProfilePhotoRef && id == other.id && key.contentEquals(other.key) &&
            digest.contentEquals(other.digest) && mime == other.mime && size == other.size
    /**
     * Equal refs always share an id, so hashing the id alone agrees with equals.
     */
    override fun hashCode(): Int = id.hashCode()
    override fun toString() = "ProfilePhotoRef($id)"
}
