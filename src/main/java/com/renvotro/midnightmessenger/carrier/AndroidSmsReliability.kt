/*
 * Holds the SMS reliability snapshot in a StateFlow, loaded once from an encrypted file on first
 * use and replaced after each recorded event, role change or reset. Each change builds the next
 * snapshot from the flow's current value, writes it to disk, and publishes it only if the write
 * succeeds. As a result, the flow never shows a state that failed to store. status runs a full
 * send preflight and reports either its problem hint or counters summarized from the snapshot.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps the SMS reliability snapshot, stored encrypted in `sms-health.enc`. Every write builds and
 * publishes the complete replacement whole on this one thread; callers cannot interleave a
 * read-modify-write.
 */
object AndroidSmsReliability {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "sms-health").apply { isDaemon = true } }
    private val scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher())
    @Volatile private var store: Store? = null
    @Volatile private var flow = MutableStateFlow(SmsReliabilitySnapshot(System.currentTimeMillis()))

    fun state(context: Context): StateFlow<SmsReliabilitySnapshot> {
        ensure(context)
        return flow
    }

    fun record(context: Context, event: SmsReliabilityEvent) {
        val app = context.applicationContext
        ensure(app)
        scope.launch {
            val next = flow.value.record(event, System.currentTimeMillis())
            // If the write throws, the flow keeps its old value and this event is dropped.
            runCatching { requireNotNull(store).write(next) }.onSuccess { flow.value = next }
        }
    }

    fun recordRole(context: Context, ready: Boolean) {
        ensure(context)
        scope.launch {
            // Unchanged readiness is skipped, so repeated role checks write nothing and add no
            // event.
            if (flow.value.lastRoleReady == ready) return@launch
            val next = flow.value.record(
                if (ready) SmsReliabilityEvent.ROLE_READY else SmsReliabilityEvent.ROLE_MISSING,
                System.currentTimeMillis()
            )
            runCatching { requireNotNull(store).write(next) }.onSuccess { flow.value = next }
        }
    }

    /**
     * One line on whether a line can send SMS now: the first setup problem, or else the send
     * counters kept so far.
     */
    fun status(context: Context, subscriptionId: Int?): String {
        // A short fixed text lets the same preflight a real send uses run here; any exception
        // other than SmsPreflightException maps to UNAVAILABLE.
        val problem = runCatching { AndroidSmsPlanning.prepare(context, "SMS", subscriptionId) }.exceptionOrNull()
        if (problem != null) return ((problem as? SmsPreflightException)?.problem ?: SmsSendProblem.UNAVAILABLE).hint
        val summary = SmsReliabilityPolicy.summary(state(context).value)
        return "Ready to send · ${summary.handedOff} handed off, ${summary.sendFailures} failed, ${summary.delivered} delivered"
    }

    fun reset(context: Context) {
        ensure(context)
        scope.launch {
            val cleared = SmsReliabilitySnapshot(System.currentTimeMillis())
            runCatching { requireNotNull(store).write(cleared) }.onSuccess { flow.value = cleared }
        }
    }

    private fun ensure(context: Context) {
        // The unsynchronized test is the fast path; the recheck under the lock stops two threads
        // from each creating a Store and flow.
        if (store != null) return
        synchronized(this) {
            if (store == null) {
                val app = context.applicationContext
                val created = Store(app)
                store = created
                // An empty, oversized or undecryptable file falls back to a fresh snapshot instead
                // of failing.
                flow = MutableStateFlow(runCatching { created.read() }.getOrNull()
                    ?: SmsReliabilitySnapshot(System.currentTimeMillis()))
            }
        }
    }

    private class Store(context: Context) {
        private val file = AtomicFile(File(context.noBackupFilesDir, "sms-health.enc"))
        private val cipher = AndroidInboxCipher("midnight_select_sms_health_v1")

        fun read(): SmsReliabilitySnapshot {
            // AtomicFile can recover from the .bak copy left by an interrupted write, so only when
            // both files are missing is there no data yet.
            if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
                return SmsReliabilitySnapshot(System.currentTimeMillis())
            }
            val bytes = file.openRead().use {
                // One byte past the allowed size, so an oversized file is detected.
                val buffer = ByteArray(2177)
                try {
                    var offset = 0
                    while (offset < buffer.size) {
                        val n = it.read(buffer, offset, buffer.size - offset)
                        if (n < 0) break
                        offset += n
                    }
                    // A zero-byte read fails here, and so does a full 2177-byte buffer, which
                    // means the file is too large.
                    require(offset in 1..2176)
                    buffer.copyOf(offset)
                } finally {
                    // Both the working buffer and, below, the trimmed copy are zeroed after use so
                    // the file bytes don't linger in memory.
                    buffer.fill(0)
                }
            }
            return try {
                SmsReliabilityCodec.decode(cipher.decrypt(bytes))
            } finally {
                bytes.fill(0)
            }
        }

        fun write(value: SmsReliabilitySnapshot) {
            val encoded = cipher.encrypt(SmsReliabilityCodec.encode(value))
            try {
                val out = file.startWrite()
                try {
                    out.write(encoded)
                    file.finishWrite(out)
                } catch (error: Exception) {
                    // failWrite discards the partial new file and keeps the previous contents;
                    // rethrowing lets the caller's runCatching skip publishing.
                    file.failWrite(out)
                    throw error
                }
            } finally {
                encoded.fill(0)
            }
        }
    }
}
