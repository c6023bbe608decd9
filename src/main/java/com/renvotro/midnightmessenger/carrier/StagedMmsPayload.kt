/*
 * Describes an encrypted MMS attachment file, with its MIME type, name and plaintext size.
 */
package com.renvotro.midnightmessenger.carrier

import java.io.File

internal data class StagedMmsPayload(
    val id: String,
    val encryptedFile: File,
    val mimeType: String,
    val originalName: String,
    val plaintextBytes: Long,
)
