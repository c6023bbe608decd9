/*
 * Keeps the owner's triage map for each report key in memory as a StateFlow and mirrors it to a
 * sealed JSON file. load reads the file at most once, and set calls it first so that writes build
 * on stored entries. Each change builds a new map, encodes it and writes it under one mutex, and
 * publishes the map only after the write. encode caps stored entries at MAX, and decode returns an
 * empty map for unreadable input.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.ReportStatus
import com.renvotro.midnightmessenger.signalpilot.ReportTriage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The owner's private triage of inbound reports, persisted across restarts.
 */
object OwnerReportsStore {
    const val MAX = 2_000
    private val file = SealedJsonFile("midnight_select_owner_reports_v1", "owner-reports-v1.bin")
    private val mutex = Mutex()

    /** key → triage. Guarded by [mutex]. */
    private val mutableTriage = MutableStateFlow<Map<String, ReportTriage>>(emptyMap())
    val triage: StateFlow<Map<String, ReportTriage>> = mutableTriage
    @Volatile private var loaded = false

    suspend fun load(context: Context) {
        withContext(Dispatchers.IO) { mutex.withLock {
            // A missing or unreadable file still marks the store loaded, so later calls do not
            // retry the read.
            if (loaded) return@withLock
            runCatching { file.read(context)?.let(::decode) }
                .getOrNull()?.let { mutableTriage.value = it }
            loaded = true
        } }
    }

    /** Sets a report's status. Returns false if the write fails. */
    suspend fun set(
        context: Context,
        key: String,
        status: ReportStatus,
        now: Long = System.currentTimeMillis(),
    ): Boolean = withContext(Dispatchers.IO) {
        // This call comes before taking the mutex because load locks it too, and Mutex is not
        // reentrant.
        load(context)
        mutex.withLock {
            val next = mutableTriage.value + (key to ReportTriage.change(mutableTriage.value[key], status, now))
            // Publish only on a confirmed write; on failure `next` is discarded.
            val ok = runCatching { file.write(context, encode(next)) }.isSuccess
            if (ok) mutableTriage.value = next
            ok
        }
    }

    @Throws(JSONException::class)
    fun encode(map: Map<String, ReportTriage>): String {
        // Cap keeping unresolved reports; resolved ones are evicted first,
        // oldest-resolved first.
        val kept = if (map.size > MAX)
            map.entries
                .sortedWith(compareBy({ it.value.status != ReportStatus.RESOLVED }, { it.value.resolvedAt ?: Long.MAX_VALUE }))
                .drop(map.size - MAX)
                .associate { it.key to it.value }
        else map
        return JSONObject(kept.mapValues {
            // putOpt leaves out "r" when resolvedAt is null.
            JSONObject().put("s", it.value.status.id).putOpt("r", it.value.resolvedAt)
        }).toString()
    }

    fun decode(text: String): Map<String, ReportTriage> = runCatching {
        val json = JSONObject(text)
        json.keys().asSequence().mapNotNull { key ->
            val obj = json.optJSONObject(key) ?: return@mapNotNull null
            val status = ReportStatus.of(obj.optString("s"))
            key to ReportTriage(
                status = status,
                resolvedAt = if (status == ReportStatus.RESOLVED && obj.has("r")) obj.getLong("r") else null,
            )
        }.toMap()
    }.getOrDefault(emptyMap())
}
