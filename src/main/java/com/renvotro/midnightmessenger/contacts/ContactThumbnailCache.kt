/*
 * Keeps values under string keys, each stamped with a time supplied by the caller, and expires
 * them after lifetime. When the map grows past capacity, the least recently used keys are evicted.
 * A generation counter is bumped by clear(). A caller reads generation() before slow work and then
 * stores through putIfCurrent, so a result computed before a clear is dropped. Every method is
 * synchronized on the instance.
 */
package com.renvotro.midnightmessenger.contacts

internal class ContactThumbnailCache<T>(
    private val capacity: Int = 32,
    private val lifetime: Long = 30_000L,
) {
    init {
        require(capacity in 1..64 && lifetime > 0)
    }
    private var version = 0L
    // Access-ordered, so the first key is always the least recently used one.
    private val values = LinkedHashMap<String, Entry<T>>(16, 0.75f, true)

    @Synchronized
    fun generation(): Long = version

    // Stores only if no clear() happened since the caller read the generation.
    @Synchronized
    fun putIfCurrent(key: String, value: T, now: Long, expected: Long): Boolean {
        if (version != expected) return false
        put(key, value, now)
        return true
    }

    @Synchronized
    fun read(key: String, now: Long): Pair<Boolean, T?> {
        val entry = values[key] ?: return false to null
        // An entry stamped later than now, or at least lifetime old, is dropped, so with the 30000
        // default a value put at 1000 is gone at 31000.
        if (now < entry.at || now - entry.at >= lifetime) {
            values.remove(key)
            return false to null
        }
        return true to entry.value
    }

    @Synchronized
    fun put(key: String, value: T, now: Long) {
        values[key] = Entry(value, now)
        while (values.size > capacity) {
            values.remove(values.keys.first())
        }
    }

    @Synchronized
    fun clear() {
        version += 1L
        values.clear()
    }

    private class Entry<T>(val value: T, val at: Long)
}
