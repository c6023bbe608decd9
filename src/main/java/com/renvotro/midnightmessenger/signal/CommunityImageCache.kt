package com.renvotro.midnightmessenger.signal

import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Community avatars and banners by the key the relay gives them, kept for this process (up to
 * 4 MiB). An image just uploaded is remembered under its new key, so it shows without a download.
 */
object CommunityImageCache {
    private val cache = object : LruCache<String, ByteArray>(4 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }

    fun remember(key: String, bytes: ByteArray) {
        cache.put(key, bytes)
    }

    fun cached(key: String): ByteArray? = cache.get(key)

    /** The image under [key]: from memory, else fetched from the relay and kept; null on failure. */
    suspend fun load(key: String): ByteArray? {
        cache.get(key)?.let { return it }
        val bytes = withContext(Dispatchers.IO) {
            SignalMessaging.directoryCall { relay -> relay.communityImage(key) }.getOrNull()
        } ?: return null
        remember(key, bytes)
        return bytes
    }
}
