package com.renvotro.midnightmessenger.signal

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter

// QR bridge for raw byte payloads: encodes bytes into a QR matrix and decodes a frame back to the
// original bytes. Byte-mode payloads are held in ISO-8859-1 so every raw byte survives intact.
object SafetyQr {
    /** Encode the raw [payload] bytes as a QR module matrix of [size]px. */
    fun encode(payload: ByteArray, size: Int = 400): BitMatrix {
        // ISO-8859-1 maps each byte to exactly one char and back, so the QR's Latin-1 decode is byte-faithful.
        val content = String(payload, Charsets.ISO_8859_1)
        // A two-module quiet zone, narrower than the writer's default of four, leaves more of the
        // size for modules.
        val hints =
            mapOf(
                EncodeHintType.MARGIN to 2,
                EncodeHintType.CHARACTER_SET to "ISO-8859-1",
            )
        // The same size is used for width and height, so the matrix is always square.
        return QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    }

    /**
     * Decode a QR from an 8-bit luminance frame, recovering the original payload bytes. When the result
     * carries byte segments, they are concatenated and returned as-is, independent of any charset.
     * Without byte segments, the decoded text is converted back with ISO-8859-1.
     */
    fun decode(
        luminance: ByteArray,
        width: Int,
        height: Int,
    ): ByteArray? =
        try {
            // Reads the whole frame as one crop, not mirrored; luminance must hold at least
            // width*height bytes.
            val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            // TRY_HARDER spends more time per frame to find codes that a quick pass would miss.
            val result = QRCodeReader().decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true))
            @Suppress("UNCHECKED_CAST")
            val segments = (result.resultMetadata?.get(ResultMetadataType.BYTE_SEGMENTS) as? List<ByteArray>)
            if (!segments.isNullOrEmpty()) {
                // Several byte segments are joined in their stored order into one payload.
                segments.reduce { acc, seg -> acc + seg } // original bytes, no charset round-trip
            } else {
                result.text.toByteArray(Charsets.ISO_8859_1)
            }
        } catch (_: Exception) {
            // Any exception, including a buffer too short for the given dimensions, ends up as
            // null.
            null // no QR found or decoding failed
        }
}
