/*
 * Handles MMS send-result broadcasts addressed to <package>.mms-send/send/<uuid>. After validating
 * the URI it holds the broadcast with goAsync and, on an IO coroutine, finishes the matching
 * platform outgoing transaction with a state mapped from the result code, reports transport health
 * and deletes any staged payload.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PlatformMmsStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val data = intent.data ?: return
        if (data.authority != context.packageName + ".mms-send" ||
            data.pathSegments.size != 2 || data.pathSegments.first() != "send"
        ) return
        val transactionId = data.lastPathSegment ?: return
        // Requires canonical form: an uppercase UUID parses but fails string equality and is
        // ignored.
        if (!runCatching { UUID.fromString(transactionId).toString() == transactionId }.getOrDefault(false)) return
        val state = MmsSendResult.state(resultCode)
        val resultCode = resultCode
        val result = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val dao = EncryptedInboxDatabase.get(context).inboxDao()
                val mapping = dao.mmsTransaction(transactionId) ?: return@launch
                if (mapping.direction != "PLATFORM_OUTGOING") return@launch
                // Health is reported only when exactly one row was updated.
                if (dao.finishPlatformMms(transactionId, state) == 1) {
                    MmsTransportHealth.result(context, resultCode, false)
                }
                mapping.stagedPayloadId?.let { EncryptedMmsStagingStore(context).delete(it) }
            } catch (_: Exception) {
                // Exceptions are swallowed; the pending result is still finished below.
            } finally {
                // Runs in finally so the held broadcast is released on every path.
                result.finish()
            }
        }
    }
}
