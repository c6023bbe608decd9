/*
 * Builds a 480 by 480 QR bit matrix for an address, but only after WalletAddresses.valid accepts
 * it.
 */
package com.renvotro.midnightmessenger.wallet

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/** Offline QR generation for validated wallet addresses. */
object WalletQr {
    fun matrix(asset: String, address: String): BitMatrix {
        // Invalid addresses throw IllegalArgumentException instead of producing a code.
        require(WalletAddresses.valid(asset, address))
        // Keeps a quiet zone of four modules around the code.
        val hints = mapOf(EncodeHintType.MARGIN to 4)
        return QRCodeWriter().encode(address, BarcodeFormat.QR_CODE, 480, 480, hints)
    }
}
