/*
 * Holds the limits shared by PDU encoding and the send file provider: size caps, the supported
 * media types with their extensions, input validation, and the time window in which a staged send
 * may be read.
 */
package com.renvotro.midnightmessenger.carrier

object PlatformMmsPolicy {
    const val MAX_BYTES = 5_000_000
    const val ACCESS_MILLIS = 30L * 60L * 1_000L
    val types = mapOf("image/jpeg" to "jpg", "image/png" to "png", "image/gif" to "gif", "audio/amr" to "amr", "audio/3gpp" to "3gp", "audio/mp4" to "m4a", "audio/mpeg" to "mp3", "audio/aac" to "aac", "video/mp4" to "mp4")

    fun validate(recipient: String, text: String, parts: List<MmsWirePart>, maximum: Int) {
        require(SmsRecipient.normalize(recipient) != null && text.length <= 10_000)
        require(parts.size in 1..10 && maximum in 64_000..MAX_BYTES)
        parts.forEach { require(it.mime in types && it.bytes.isNotEmpty() && it.bytes.size <= maximum) }
        val required = parts.sumOf { it.bytes.size.toLong() } + text.toByteArray(Charsets.UTF_8).size
        require(required < maximum)
    }

    /**
     * For example, a send created at 0 is readable while its state is SENDING up to now =
     * 1_800_000, and false at 1_800_001 or when the clock is behind createdAt.
     */
    fun readable(createdAt: Long, now: Long, state: String): Boolean = state == "SENDING" && now >= createdAt && now - createdAt <= ACCESS_MILLIS
}
