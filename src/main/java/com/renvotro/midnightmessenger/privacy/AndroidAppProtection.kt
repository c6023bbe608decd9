package com.renvotro.midnightmessenger.privacy

import android.app.Application
import android.content.Context

/** Persisted default for home-screen widgets. Unknown failures deliberately fail closed. */
fun appLockOnForWidgets(context: Context): Boolean = runCatching {
    // Any read, size or decrypt failure reports the lock as on.
    AndroidAppProtectionStorage(context.applicationContext as Application).read().enabled
}.getOrDefault(true)
