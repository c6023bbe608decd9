/*
 * Writes a reliability snapshot as one versioned, pipe-separated line and parses it back,
 * rejecting anything malformed by throwing. The count fields follow SmsReliabilityEvent
 * declaration order, so reordering or adding events changes the layout.
 */
package com.renvotro.midnightmessenger.carrier

object SmsReliabilityCodec {
    const val MAX_BYTES = 2_048

    fun encode(value: SmsReliabilitySnapshot): String = buildString {
        append("1|")
        append(value.sinceMillis)
        append('|')
        // A dash stands for a missing update time or role.
        append(value.updatedAtMillis ?: "-")
        append('|')
        append(when (value.lastRoleReady) { true -> "1"; false -> "0"; null -> "-" })
        SmsReliabilityEvent.entries.forEach { event ->
            append('|')
            append(value.count(event))
        }
    }

    fun decode(text: String): SmsReliabilitySnapshot {
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
        val parts = text.split('|')
        // With the twelve current events a line has 16 fields: tag 1, since, updated, role, then
        // one count per event.
        require(parts.size == 4 + SmsReliabilityEvent.entries.size && parts[0] == "1")
        val since = parts[1].toLong()
        require(since >= 0L)
        val updated = parts[2].takeIf { it != "-" }?.toLong()?.also { require(it >= 0L) }
        val role = when (parts[3]) {
            "1" -> true
            "0" -> false
            "-" -> null
            else -> error("Invalid role")
        }
        // Each count must lie in 0 to one billion, and a non-numeric field throws
        // NumberFormatException.
        val counts = SmsReliabilityEvent.entries.mapIndexed { index, event ->
            event to parts[index + 4].toLong().also { require(it in 0..1_000_000_000L) }
        }.toMap()
        return SmsReliabilitySnapshot(since, updated, role, counts)
    }
}
