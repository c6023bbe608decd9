package com.renvotro.midnightmessenger.carrier

/**
 * One media part of a carrier MMS: its provider part id, normalized MIME type and file name.
 */
data class MmsHistoryPart(
    val id: Long,
    val mime: String,
    val name: String,
) {
    val kind: MmsMediaKind
        get() = MmsMediaKind.of(mime)
}
