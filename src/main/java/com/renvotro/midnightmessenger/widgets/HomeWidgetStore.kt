/*
 * Persists a single widget snapshot in the no-backup directory and memoizes it for the process.
 * read decodes the file once and caches the result, write seals the snapshot and atomically
 * replaces the file before updating the cache, and forget clears the cache so the next read goes
 * back to disk. Any read failure yields the empty snapshot, which is then cached, while write
 * reports failure as false. Display toggles and the sky seed sit apart in plain shared
 * preferences.
 */
package com.renvotro.midnightmessenger.widgets

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import java.io.File
import java.security.SecureRandom

/**
 * Encrypted store for the widget snapshot. It uses [AndroidInboxCipher] under a
 * dedicated alias and writes through AtomicFile, so a failed write keeps the
 * previous file.
 */
internal object HomeWidgetStore {
    /**
     * Limits both the sealed output and the accepted file size to 524,288 bytes.
     */
    private const val MAX_FILE = 512 * 1024
    const val FILE = "home-widgets-v1.enc"

    private val cipher by lazy { AndroidInboxCipher("midnight_select_home_widgets_v1") }

    @Volatile
    private var cached: WidgetSnapshot? = null

    private fun file(context: Context): AtomicFile =
        AtomicFile(File(context.applicationContext.noBackupFilesDir, FILE))

    @Synchronized
    fun read(context: Context): WidgetSnapshot {
        cached?.let { return it }
        val backing = file(context)
        // A missing file returns EMPTY without caching it, so the next read checks the disk again.
        if (!backing.baseFile.exists()) return WidgetSnapshot.EMPTY
        val decoded = runCatching {
            val raw = backing.readFully()
            // An empty or oversized file throws here and ends as EMPTY.
            require(raw.size in 1..MAX_FILE)
            try {
                WidgetSnapshot.decode(cipher.decrypt(raw))
            } finally {
                // Wipes the ciphertext whether decryption succeeds or throws.
                raw.fill(0)
            }
        }.getOrDefault(WidgetSnapshot.EMPTY)
        cached = decoded
        return decoded
    }

    @Synchronized
    fun write(context: Context, snapshot: WidgetSnapshot): Boolean = runCatching {
        val sealed = cipher.encrypt(snapshot.encode())
        try {
            // Checked after sealing, so an oversized snapshot fails before the file is opened.
            require(sealed.size <= MAX_FILE)
            val backing = file(context)
            val stream = backing.startWrite()
            try {
                stream.write(sealed)
                backing.finishWrite(stream)
            } catch (error: Exception) {
                backing.failWrite(stream)
                // Rethrowing makes write return false and skips the cache update below.
                throw error
            }
        } finally {
            sealed.fill(0)
        }
        cached = snapshot
    }.isSuccess

    /** Drop the process cache. */
    @Synchronized
    fun forget() {
        cached = null
    }

    // Plain preferences: these are non-secret display toggles.
    fun settings(context: Context): WidgetSettings {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Unset keys default to names shown and hidden when locked.
        return WidgetSettings(
            hideNames = prefs.getBoolean(HIDE_NAMES, false),
            hideWhenLocked = prefs.getBoolean(HIDE_WHEN_LOCKED, true),
        )
    }

    fun saveSettings(context: Context, settings: WidgetSettings) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(HIDE_NAMES, settings.hideNames)
            .putBoolean(HIDE_WHEN_LOCKED, settings.hideWhenLocked)
            .apply()
    }

    /** Stable non-zero per-install seed for the widget sky. */
    fun skySeed(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.contains(SKY_SEED)) return prefs.getInt(SKY_SEED, 1)
        // Only a zero from nextInt is remapped to 1; negative values are kept.
        val fresh = SecureRandom().nextInt().let { if (it == 0) 1 else it }
        prefs.edit().putInt(SKY_SEED, fresh).apply()
        return fresh
    }

    private const val PREFS = "home_widgets"
    private const val HIDE_NAMES = "hide_names"
    private const val HIDE_WHEN_LOCKED = "hide_when_locked"
    private const val SKY_SEED = "sky_seed"
}
