/*
 * Fetches the staged MMS preview bytes for one phone on the IO dispatcher.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.carrier.EncryptedMmsStagingStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [readMmsPreview] on the IO dispatcher.
 */
internal class MainActivityOnCreateMmsStagingLoader(
    private val mmsStaging: Lazy<EncryptedMmsStagingStore>,
) : suspend (String) -> ByteArray? {
    /**
     * The Lazy passes unopened, so any first store access inside readMmsPreview also runs on IO.
     */
    override suspend fun invoke(phone: String): ByteArray? =
        withContext(Dispatchers.IO) { readMmsPreview(phone, mmsStaging) }
}
