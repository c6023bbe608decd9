/*
 * Tracks draft presence per id in a state flow, fed by direct reports and by scans through the
 * injected read function. inspect reads ids not yet known outside the lock, then commits each
 * result only if report has not bumped that id's version meanwhile, so fresh reports beat stale
 * reads. The mutex lets one scan run at a time, and the plain lock guards the versions and every
 * state write.
 */
package com.renvotro.midnightmessenger.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DraftPresenceIndex(
    private val read: suspend (String) -> DraftPresence,
) {
    private val scanner = Mutex()
    private val lock = Any()
    private val mutable = MutableStateFlow(DraftPresenceState())
    private val versions = mutableMapOf<String, Long>()

    val state: StateFlow<DraftPresenceState> = mutable

    fun report(id: String, presence: DraftPresence) {
        synchronized(lock) {
            versions[id] = (versions[id] ?: 0L) + 1L
            mutable.value = mutable.value.copy(
                entries = mutable.value.entries + (id to presence),
            )
        }
    }

    /**
     * Scanning is cleared in finally, even on failure or cancellation.
     */
    suspend fun inspect(ids: List<String>) = scanner.withLock {
        synchronized(lock) { mutable.value = mutable.value.copy(scanning = true) }
        try {
            // Duplicates are removed first, so 70 ids give chunks of 32, 32 and 6, each committed
            // before the next is read.
            ids.distinct().chunked(32).forEach { chunk ->
                // Ids already known are skipped; results whose version was bumped by report() meanwhile are dropped.
                val results = chunk.mapNotNull { id ->
                    val version = synchronized(lock) {
                        if (id in mutable.value.entries) null else versions[id] ?: 0L
                    } ?: return@mapNotNull null
                    id to (version to try {
                        read(id)
                    } catch (error: CancellationException) {
                        // Cancellation propagates, and any other read failure becomes UNAVAILABLE.
                        throw error
                    } catch (_: Exception) {
                        DraftPresence.UNAVAILABLE
                    })
                }
                synchronized(lock) {
                    val accepted = results.mapNotNull { (id, value) ->
                        if ((versions[id] ?: 0L) == value.first) id to value.second else null
                    }.toMap()
                    mutable.value = mutable.value.copy(entries = mutable.value.entries + accepted)
                }
            }
        } finally { synchronized(lock) { mutable.value = mutable.value.copy(scanning = false) } }
    }
}
