package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import android.util.LruCache

// Shared bitmap decoder with a memory LRU

// Decodes are memoized under a byte-size-bounded (not count-bounded) LRU keyed by array identity and
// maxPx, so repeated lookups for the same bytes never re-decode.
object DecodedImages {
  /**
   * Capacity is in bytes (24 MiB) because sizeOf reports each bitmap's byteCount.
   */
  private val cache = object : LruCache<Key, Bitmap>(24 * 1024 * 1024) {
    override fun sizeOf(key: Key, value: Bitmap): Int = value.byteCount
  }

  // Content identity without hashing megabytes per lookup: same array instance = same content
  // (two identical images in different arrays are a miss).
  private class Key(val bytes: ByteArray, val maxPx: Int) {
    /**
     * The key holds the array itself, so a cached entry keeps its source bytes alive until
     * evicted.
     */
    override fun equals(other: Any?): Boolean = other is Key && other.bytes === bytes && other.maxPx == maxPx
    override fun hashCode(): Int = System.identityHashCode(bytes) * 31 + maxPx
  }

  fun cached(bytes: ByteArray, maxPx: Int): Bitmap? = cache.get(Key(bytes, maxPx))

  // Decode + memoize. Bounded to [maxPx] on the long edge (inSampleSize halving) so a decode
  // never OOMs on large photos. Returns null when decoding fails.
  fun decode(bytes: ByteArray, maxPx: Int): Bitmap? {
    cached(bytes, maxPx)?.let { return it }
    val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
    var sample = 1
    // Doubles while the halved edge still reaches maxPx. For example, 4000 px with maxPx 1000
    // gives sample 4, which decodes at 1000 px. A maxPx of 0 or less skips downsampling.
    while (maxPx > 0 && longEdge / (sample * 2) >= maxPx) sample *= 2
    // Only a successful decode is cached, so failures are retried on every call.
    return runCatching {
      android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
        android.graphics.BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()?.also { cache.put(Key(bytes, maxPx), it) }
  }
}
