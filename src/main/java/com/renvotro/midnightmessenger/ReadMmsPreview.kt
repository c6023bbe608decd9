/*
 * Loads a staged preview's bytes from the lazily created store, and returns null if anything is
 * thrown.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.carrier.EncryptedMmsStagingStore

internal suspend fun readMmsPreview(
    previewId: String,
    mmsStaging: Lazy<EncryptedMmsStagingStore>
): ByteArray? = runCatching {
    mmsStaging.value.readBytes(previewId, 500_000)
}.getOrNull()
