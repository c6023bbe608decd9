/*
 * One attachment of a decoded message: its MIME type, optional filename and raw bytes.
 */
package com.renvotro.midnightmessenger.carrier

data class DecodedMmsPart(
    val mimeType: String,
    val filename: String?,
    val bytes: ByteArray,
)
