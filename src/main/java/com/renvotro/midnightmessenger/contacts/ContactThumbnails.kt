/*
 * Loads contact photos through a shared cache keyed by contact id and lookup, and a null photo is
 * cached as well. The permission is checked before and after the load, and losing it clears the
 * cache and returns null.
 */
package com.renvotro.midnightmessenger.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.SystemClock

internal object ContactThumbnails {
    private val cache = ContactThumbnailCache<Bitmap?>()

    fun clear() = cache.clear()

    fun read(context: Context, contact: PhoneContact): Bitmap? {
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            clear()
            return null
        }
        val generation = cache.generation()
        val now = SystemClock.elapsedRealtime()
        val key = "${contact.id}:${contact.lookup}"
        val cached = cache.read(key, now)
        if (cached.first) return cached.second
        val bitmap = PhoneContacts.photo(context, contact)
        // The permission may have been revoked while the photo was loading.
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            clear()
            return null
        }
        // If the cache was cleared while the photo was loading, the bitmap is not stored and null
        // is returned instead.
        return if (cache.putIfCurrent(key, bitmap, now, generation)) bitmap else null
    }
}
