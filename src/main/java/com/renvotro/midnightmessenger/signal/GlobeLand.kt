package com.renvotro.midnightmessenger.signal

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Loads the baked land asset once. If the asset is missing or cannot be parsed,
 * falls back to the built-in land so the globe still renders.
 */
internal object GlobeLand {
    @Volatile var cached: GlobeLandData? = null
        private set
    private val lock = Mutex()

    /**
     * Reads without the lock once loaded; the lock only matters for the first load.
     */
    suspend fun load(context: Context): GlobeLandData {
        cached?.let { return it }
        return lock.withLock {
            // Checks again under the lock so concurrent first callers parse the asset only once.
            cached ?: run {
                withContext(Dispatchers.Default) {
                    // Any failure, whether opening, reading or parsing, yields the fallback
                    // instead of an exception.
                    runCatching {
                        val json = context.applicationContext.assets.open("globe-land.json")
                            .use { it.readBytes().decodeToString() }
                        parseGlobeLand(json)
                    }.getOrNull() ?: fallbackLand()
                }.also { cached = it }
            }
        }
    }
}
