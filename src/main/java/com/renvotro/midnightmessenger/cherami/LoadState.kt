/*
 * Under the shared mutex, returns the cached state or loads and caches it.
 */
package com.renvotro.midnightmessenger.cherami

import android.content.Context
import kotlinx.coroutines.sync.withLock

/** Loads the state, at most once. */
suspend fun loadState(context: Context): CherAmiState = CherAmiCompanion.mutex.withLock {
    // A failed load caches a fresh default instead.
    CherAmiCompanion.mutableState.value
        ?: (runCatching { CherAmiCompanion.store(context).load() }.getOrNull() ?: CherAmiState())
            .also { CherAmiCompanion.mutableState.value = it }
}
