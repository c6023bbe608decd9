package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.signalpilot.AccountId
import com.renvotro.midnightmessenger.signalpilot.ConnectionMeter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException

/**
 * Holds the on-device [ConnectionMeter] and runs the attestation round: it
 * folds in one-to-one activity and reported call intervals, then attests due
 * peers through the relay.
 */
object ConnectionMeterStore {
    private const val FILE = "connection-meter-v1.bin"

    /** Attestations per round. */
    private const val ROUND_ATTESTS = 5

    private val mutex = Mutex()
    private var meter: ConnectionMeter? = null

    private val cipher by lazy {
        AndroidInboxCipher("midnight_select_connection_meter_v1")
    }

    private fun file(context: Context) = AtomicFile(
        File(context.applicationContext.noBackupFilesDir, FILE),
    )

    private fun load(context: Context): ConnectionMeter {
        meter?.let { return it }
        val source = file(context)
        // A missing, oversized, unreadable or undecryptable file all give null, which decode
        // receives.
        val decoded = if (source.baseFile.exists()) runCatching {
            val blob = source.readFully()
            try {
                // Files over 16 MiB are ignored.
                if (blob.size > 16_777_216) null
                else cipher.decrypt(blob)
            } finally {
                // The ciphertext buffer is zeroed whether decryption succeeds or throws.
                blob.fill(0)
            }
        }.getOrNull() else null
        // The first result is cached. Later loads return it without reading the file until save or
        // erase replaces it.
        return ConnectionMeter.decode(decoded).also { meter = it }
    }

    @Throws(IOException::class, JSONException::class)
    private fun save(context: Context, value: ConnectionMeter) {
        val blob = cipher.encrypt(value.encode())
        val source = file(context)
        val stream: FileOutputStream = source.startWrite()
        try {
            stream.write(blob)
            source.finishWrite(stream)
        } catch (exception: Exception) {
            source.failWrite(stream)
            throw exception
        } finally {
            blob.fill(0)
        }
        // The cache is updated only after finishWrite succeeds. On failure, failWrite discards the
        // partial write and the cached meter stays as it was.
        meter = value
    }

    /** Call intervals kept in memory until the next round folds them in. */
    private val calls = ConcurrentLinkedQueue<Triple<String, Long, Long>>()

    fun recordCall(peer: String, from: Long, to: Long) {
        if (AccountId.isValid(peer) && to > from) {
            calls.add(Triple(peer, from, to))
        }
        // The reset happens even when the interval is rejected, so any call report unthrottles the
        // next sync.
        lastRound = 0L  // lets the next sync run a round without throttling
    }

    data class Status(
        val measuring: Int = 0,
        val ready: Int = 0,
        val confirmedHere: Int = 0,
        /** True after the relay reported attestation unsupported, kept while
         *  the meter's backoff lasts. */
        val notOnServer: Boolean = false,
    )

    private val mutableStatus = MutableStateFlow(Status())
    val status: StateFlow<Status> = mutableStatus
    /** Time of the last round, for throttling. */
    @Volatile private var lastRound: Long = 0L

    @Volatile private var generation: Int = 0
    private val eraseLock = Any()

    /**
     * Runs one measurement round, skipped inside the throttle window.
     */
    suspend fun afterSync(context: Context, freshOneToOne: Boolean) {
        val now = System.currentTimeMillis()
        // Pending one-to-one activity or queued calls shorten the window from 15 minutes to 1
        // minute.
        val throttle = if (freshOneToOne || calls.isNotEmpty()) 60_000L else 15 * 60_000L
        if (now - lastRound < throttle) return
        // Set before the round runs, so a round that returns early (no account id) or throws still
        // counts toward the throttle.
        lastRound = now
        round(context, now)
        // Same cadence: confirm claimed usernames and refresh the
        // official-accounts directory.
        SignalMessaging.confirmClaimedUsernames()
        SignalMessaging.refreshOfficialAccounts()
    }

    private fun eligible(peer: String, me: String): Boolean =
        peer != me && AccountId.isValid(peer) &&
            SignalMessaging.isAccepted(peer) && !SignalMessaging.isBlocked(peer) &&
            !SignalMessaging.isAiHost(peer) && !SignalMessaging.isOfficialAccount(peer)

    private suspend fun round(context: Context, now: Long) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val me = SignalMessaging.myAccountId() ?: return@withContext
            // Snapshot taken after the mutex is held. It is compared just before saving to detect
            // an erase made during the round.
            val generationAtStart = generation
            var current = load(context)

            // Fold in one-to-one activity from the last 30 days.
            val activity = SignalMessaging.oneToOneActivity(
                now - 2_592_000_000L,
            )
            for ((peer, times) in activity) {
                if (eligible(peer, me)) current = current.record(peer, times.first, times.second, now)
            }

            // Fold in the call intervals reported since the last round.
            while (true) {
                // Intervals are drained even for ineligible peers, which are simply dropped.
                val interval = calls.poll() ?: break
                if (eligible(interval.first, me)) {
                    current = current.recordCall(interval.first, interval.second, interval.third, now)
                }
            }

            // Drop unconfirmed, unrefused entries for peers no longer eligible.
            for (peer in current.peers.keys.toList()) {
                val entry = current.peers.getValue(peer)
                if (!entry.confirmed && !entry.refused && !eligible(peer, me)) {
                    current = current.forget(peer)
                }
            }
            current = current.pruned(now)

            // Attest due peers, bounded per round, stopping when the relay
            // reports attestation unsupported or rate limited.
            var serverUnsupported = false
            for ((peer, measurement) in current.due(now).take(ROUND_ATTESTS)) {
                val result = SignalMessaging.directoryCall {
                    it.attestConnection(peer, measurement.minutes, measurement.firstAt, measurement.lastAt)
                }.getOrNull()
                // A failed directory call gives a null outcome, which is still passed to
                // afterAttest.
                val outcome = result?.let {
                    ConnectionMeter.outcomeOf(it.first, it.second)
                }
                current = current.afterAttest(peer, outcome, now)
                if (outcome == ConnectionMeter.AttestOutcome.UNSUPPORTED) serverUnsupported = true
                if (outcome == ConnectionMeter.AttestOutcome.UNSUPPORTED ||
                    outcome == ConnectionMeter.AttestOutcome.RATE_LIMITED
                ) break
            }

            // An erase landed mid-round: bail without persisting, so the
            // erased file is not re-created. The check, save and status run under the lock erase
            // takes, so an erase cannot land between the check and the save.
            synchronized(eraseLock) {
                if (generationAtStart != generation) return@withContext

                // Save errors are swallowed. Status is still published from this round's values.
                runCatching { save(context, current) }

                mutableStatus.value = Status(
                    measuring = current.peers.values.count {
                        !it.confirmed && !it.refused &&
                            (it.sent.isNotEmpty() || it.received.isNotEmpty() || it.call.isNotEmpty())
                    },
                    ready = current.peers.keys.count { peer ->
                        val entry = current.peers.getValue(peer)
                        !entry.confirmed && !entry.refused &&
                            current.measure(peer, now)?.meetsRule == true
                    },
                    confirmedHere = current.peers.values.count { it.confirmed },
                    notOnServer = serverUnsupported ||
                        (now < current.backoffUntil && mutableStatus.value.notOnServer),
                )
            }
        }
    }

    /** Clears the meter, the pending call intervals and the stored file. */
    fun erase(context: Context) {
        // Bumping the generation makes a round already in flight see a mismatch and skip saving.
        // Erase does not take the mutex; this counter, checked under eraseLock, is what keeps that
        // round from writing the file back after the delete.
        synchronized(eraseLock) {
            generation++
            meter = ConnectionMeter.EMPTY
            calls.clear()
            runCatching { file(context).delete() }
            mutableStatus.value = Status()
        }
    }
}
