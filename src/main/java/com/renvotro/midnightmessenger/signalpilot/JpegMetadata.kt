package com.renvotro.midnightmessenger.signalpilot

import java.io.ByteArrayOutputStream

/**
 * Pure JPEG metadata stripping.
 *
 * Photos are not re-encoded here. This only DROPS the metadata segments: `APP1` (EXIF, which
 * can include GPS location, and XMP), `APP2` (ICC profiles and FlashPix), the other APPn
 * segments up to `APP15` except `APP14`, and comments. The bytes that make the picture are
 * copied verbatim.
 */
object JpegMetadata {

    /** The photo with its metadata segments removed; frame data is untouched.
     *  @throws IllegalArgumentException if [jpeg] is not a well-formed JPEG stream. */
    fun strip(jpeg: ByteArray): ByteArray {
        // Needs the two-byte SOI marker FF D8 plus room for at least one segment header.
        require(jpeg.size >= 4 && jpeg[0].toInt() and 0xFF == 0xFF && jpeg[1].toInt() and 0xFF == 0xD8) {
            "not a JPEG"
        }
        val kept = ByteArrayOutputStream(jpeg.size)
        kept.write(jpeg, 0, 2) // SOI
        var i = 2
        // Each segment header takes 4 bytes: the marker and a 2-byte length. Running out before
        // EOI or SOS falls through to "truncated JPEG".
        while (i + 4 <= jpeg.size) {
            require(jpeg[i].toInt() and 0xFF == 0xFF) { "bad JPEG segment" }
            val marker = jpeg[i + 1].toInt() and 0xFF
            // End-of-image: keep it and stop.
            if (marker == 0xD9) {
                kept.write(jpeg, i, 2)
                return kept.toByteArray()
            }
            // Start-of-scan: everything from this marker on is copied unparsed, including any
            // bytes after the scan.
            if (marker == 0xDA) {
                // Entropy-coded data runs to the end — everything from here is the photo.
                kept.write(jpeg, i, jpeg.size - i)
                return kept.toByteArray()
            }
            // Big-endian length that counts its own two bytes but not the marker. A length of
            // 0x0010 (16) means an 18-byte segment.
            val length = ((jpeg[i + 2].toInt() and 0xFF) shl 8) or (jpeg[i + 3].toInt() and 0xFF)
            // A length under 2 would not cover its own length field.
            require(length >= 2 && i + 2 + length <= jpeg.size) { "bad JPEG length" }
            if (!isDropped(marker)) kept.write(jpeg, i, 2 + length)
            i += 2 + length
        }
        throw IllegalArgumentException("truncated JPEG")
    }

    /** True when [jpeg] carries a segment [strip] would remove. */
    fun hasMetadata(jpeg: ByteArray): Boolean {
        var i = 2
        while (i + 4 <= jpeg.size) {
            // Unlike strip, a malformed stream yields false here instead of throwing.
            if (jpeg[i].toInt() and 0xFF != 0xFF) return false
            val marker = jpeg[i + 1].toInt() and 0xFF
            if (marker == 0xD9 || marker == 0xDA) return false
            if (isDropped(marker)) return true
            i += 2 + (((jpeg[i + 2].toInt() and 0xFF) shl 8) or (jpeg[i + 3].toInt() and 0xFF))
        }
        return false
    }

    /**
     * The metadata segments to remove. APP0 (JFIF) is left alone.
     */
    private fun isDropped(marker: Int): Boolean = when (marker) {
        0xFE -> true // COM: comments
        in 0xE1..0xEF -> marker != 0xEE // APP1..APP15, except APP14 (Adobe)
        else -> false
    }
}
