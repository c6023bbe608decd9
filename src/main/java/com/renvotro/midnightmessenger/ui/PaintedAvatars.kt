package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.util.Locale

/**
 * The set of painted avatar portraits bundled with the app as assets, used as a
 * stable fallback picture per account. The slots map 1:1 to files in [FOLDER].
 */
object PaintedAvatars {
    /** Asset folder the portraits ship in. */
    const val FOLDER = "default-avatars"

    /** How many portraits ship. */
    const val COUNT = 16

    private val cache = LruCache<Int, Bitmap>(48)

    /** FNV-1a across the account id's UTF-8 bytes, reduced to a portrait slot. */
    fun index(accountId: String): Int {
        // 32-bit FNV offset basis. toInt() wraps it negative, but the multiply-and-xor arithmetic
        // is the same as for the unsigned value.
        var hash = 0x811C9DC5.toInt()
        for (byte in accountId.toByteArray()) {
            // Masking takes the byte as 0..255, so non-ASCII characters don't sign-extend into the
            // high bits.
            hash = hash xor (byte.toInt() and 0xff)
            hash *= 0x01000193
        }
        // Hash is often negative as a signed Int. Unsigned remainder keeps the slot in 0..COUNT-1.
        return Integer.remainderUnsigned(hash, COUNT).toInt()
    }

    /** Asset path of one slot. */
    fun assetPath(index: Int): String = "$FOLDER/mugshot-%02d.webp".format(Locale.ROOT, index)

    /** The stable fallback portrait for [accountId], or null when it can't be loaded. */
    fun bitmap(context: Context, accountId: String): Bitmap? {
        val picked = index(accountId)
        cache[picked]?.let { return it }
        val decoded = runCatching {
            context.assets.open(assetPath(picked)).use(BitmapFactory::decodeStream)
        }.getOrNull() ?: return null
        cache.put(picked, decoded)
        return decoded
    }
}
