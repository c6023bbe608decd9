/*
 * Downloads an MMS by id through the platform receiver on the IO dispatcher, so the caller
 * suspends until the call returns without blocking its own thread.
 */
package com.renvotro.midnightmessenger

import android.content.Context

import com.renvotro.midnightmessenger.carrier.PlatformMmsReceiver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MmsDownloadAction(
    private val context: Context,
) {
    suspend operator fun invoke(id: String) {
        withContext(Dispatchers.IO) {
            PlatformMmsReceiver.download(
                context.applicationContext,
                id,
            )
        }
    }
}
