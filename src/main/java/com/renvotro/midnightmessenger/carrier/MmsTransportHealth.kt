/*
 * Keeps an encrypted on-device log of MMS transport stages and reports a summary of it. record
 * hands writes to one background thread, so callers never wait. result turns a platform result
 * code into a send or download event before recording it, while summary reads on the caller's
 * thread.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import java.io.File
import java.util.concurrent.Executors

object MmsTransportHealth {
    /**
     * One thread runs writes one at a time, in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * A fresh store is built on every call; noBackupFilesDir keeps the file out of automatic
     * backups.
     */
    private fun store(context: Context): MmsTransportHealthStore =
        MmsTransportHealthStore(
            AtomicFile(
                File(
                    context.noBackupFilesDir,
                    "mms-transport-health-v1.enc",
                ),
            ),
            AndroidInboxCipher("midnight_mms_transport_health_v1"),
        )

    fun record(context: Context, event: MmsTransportEvent) {
        val app = context.applicationContext
        // Only the application context is captured, and any exception thrown inside the store is
        // dropped.
        worker.execute { runCatching { store(app).record(event) } }
    }

    /**
     * Any failure to read or decrypt falls back to this fixed text.
     */
    fun summary(context: Context): String = runCatching {
        store(context).summary()
    }.getOrDefault("MMS stage history unavailable. No personal data reported.")

    fun result(
        context: Context,
        code: Int,
        incoming: Boolean,
    ) {
        val state = MmsSendResult.state(code)
        // Only "SENT" and "FAILED_MMS_NETWORK" get their own events; any other state string counts
        // as an other error.
        val event = when (state) {
            "SENT" -> if (incoming) {
                MmsTransportEvent.DOWNLOAD_OK
            } else {
                MmsTransportEvent.SEND_OK
            }
            "FAILED_MMS_NETWORK" -> if (incoming) {
                MmsTransportEvent.DOWNLOAD_NETWORK_ERROR
            } else {
                MmsTransportEvent.SEND_NETWORK_ERROR
            }
            else -> if (incoming) {
                MmsTransportEvent.DOWNLOAD_OTHER_ERROR
            } else {
                MmsTransportEvent.SEND_OTHER_ERROR
            }
        }
        record(context, event)
    }
}
