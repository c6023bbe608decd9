package com.renvotro.midnightmessenger.signalpilot

/**
 * A reference to an encrypted profile video: [id] names the blob, [key] and
 * [digest] are its key and digest. [poster] is an optional ref to a preview
 * still, referenced like a photo.
 */
class ProfileVideoRef(
    val id: String,
    val key: ByteArray,
    val digest: ByteArray,
    val mime: String,
    val size: Long,
    val durationMs: Long,
    val poster: ProfilePhotoRef? = null,
) {
    /**
     * poster compares through ProfilePhotoRef.equals, so by content too.
     */
    override fun equals(other: Any?): Boolean =
        other is ProfileVideoRef && id == other.id && key.contentEquals(other.key) &&
            digest.contentEquals(other.digest) && mime == other.mime && size == other.size &&
            durationMs == other.durationMs && poster == other.poster
    override fun hashCode(): Int = id.hashCode()
    /**
     * Only the id is printed; key and digest bytes never appear in the string.
     */
    override fun toString() = "ProfileVideoRef($id)"
}
