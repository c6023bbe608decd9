package com.renvotro.midnightmessenger.signal

import android.util.LruCache

/** Encoded GIF renditions already downloaded in this process, by id and file name, up to 8 MiB. */
object GifBytes {
    private val cache = object : LruCache<String, ByteArray>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }

    operator fun get(key: String): ByteArray? = cache.get(key)

    fun put(key: String, bytes: ByteArray) {
        cache.put(key, bytes)
    }
}
