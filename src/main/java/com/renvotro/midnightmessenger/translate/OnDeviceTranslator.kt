package com.renvotro.midnightmessenger.translate

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The app-wide translation service: bound to installed packs, serialized through
 * one lock, and holding at most [maxOpen] direction engines open (least recently
 * used ones are closed first).
 *
 * Routes with several directions translate through each leg in turn.
 */
class OnDeviceTranslator(
    private val catalog: ModelCatalog,
    val store: ModelStore,
    private val loader: EngineLoader = BergamotLoader,
    private val maxOpen: Int = 2,
) {
    private val mutex = Mutex()
    /**
     * Insertion order serves as recency: the first key is the least recently used engine.
     */
    private val open = LinkedHashMap<String, DirectionEngine>()

    /** False when the default loader is used and the native engine is not available. */
    val engineAvailable: Boolean
        get() = loader !== BergamotLoader || BergamotNative.available()

    /** Installed and usable for the route now. */
    fun ready(from: String, to: String): Boolean =
        catalog.route(from, to)?.all(store::isInstalled) == true

    /** The catalog has a route for this language pair. */
    fun offered(from: String, to: String): Boolean = catalog.route(from, to) != null

    /**
     * Translate a batch. Throws [TranslationUnavailable] when there is no route,
     * an engine can't be opened, or an engine returns a different number of lines.
     */
    suspend fun translate(texts: List<String>, from: String, to: String): List<String> {
        // Empty input returns without touching the catalog or loading an engine.
        if (texts.isEmpty()) return emptyList()
        val route = catalog.route(from, to) ?: throw TranslationUnavailable()
        return withContext(Dispatchers.Default) {
            // The whole route runs under the lock, so no leg's engine can be evicted or closed
            // mid-translation.
            mutex.withLock {
                var current = texts
                for (direction in route) {
                    val engine = engine(direction) ?: throw TranslationUnavailable()
                    current = engine.translate(current)
                    // Each leg is compared with the original count so output line i stays paired
                    // with input line i.
                    if (current.size != texts.size) throw TranslationUnavailable()
                }
                current
            }
        }
    }

    /** Load (with LRU touch) this direction's engine, evicting beyond [maxOpen]. */
    private fun engine(direction: ModelDirection): DirectionEngine? {
        // Removing and reinserting moves the entry to the end, marking it most recent.
        open.remove(direction.id)?.let {
            open[direction.id] = it
            return it
        }
        val loaded = loader.open(direction, store) ?: return null
        open[direction.id] = loaded
        // With the default of 2, both legs of a two-leg route stay open.
        while (open.size > maxOpen) {
            val oldest = open.keys.first()
            open.remove(oldest)?.close()
        }
        return loaded
    }

    /** Close every open engine. */
    suspend fun closeAll() = mutex.withLock {
        open.values.forEach { it.close() }
        open.clear()
    }

    companion object {
        @Volatile private var shared: OnDeviceTranslator? = null

        /** Null when no model catalog can be loaded. */
        fun get(context: Context): OnDeviceTranslator? {
            // Double-checked with @Volatile; a missing catalog is not cached, so later calls try
            // again.
            shared?.let { return it }
            synchronized(this) {
                shared?.let { return it }
                val catalog = ModelCatalog.load(context) ?: return null
                val instance = OnDeviceTranslator(catalog, ModelStore(context))
                shared = instance
                return instance
            }
        }
    }
}
