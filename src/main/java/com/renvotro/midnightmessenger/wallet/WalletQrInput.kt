/*
 * Turns scanned QR content into a validated address. decode reads text from a camera luminance
 * frame, and address strips the asset's URI prefix and validates the rest.
 */
package com.renvotro.midnightmessenger.wallet

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

object WalletQrInput {
    fun address(asset: String, raw: String?): String? {
        // Null or over-long input is rejected before trimming, so the 320 limit also counts
        // surrounding whitespace.
        if (raw == null || raw.length > 320) return null
        var value = raw.trim()
        // Only the prefix that matches the asset is removed. For example, "midnight:abc" scanned
        // for USDCx is validated unchanged.
        if (asset == "USDCx" && value.startsWith("cardano:")) value = value.removePrefix("cardano:")
        else if (asset == "NIGHT" && value.startsWith("midnight:")) value = value.removePrefix("midnight:")
        return value.takeIf { WalletAddresses.valid(asset, it) }
    }

    fun decode(luma: ByteArray, width: Int, height: Int): String? {
        // luma must hold exactly one byte per pixel, so a 640 by 480 frame needs 307200 bytes; any
        // mismatch throws.
        require(width in 1..1920 && height in 1..1920 && luma.size == width * height)
        val source = PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false)
        return try {
            // A frame with no readable QR code returns null instead of throwing.
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)),
                mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: ReaderException) { null }
    }
}
