package com.renvotro.midnightmessenger.mesh

import android.content.Intent
import android.os.Build
import android.os.Parcelable

/** Reads a parcelable extra with the typed API on API 33+ and the older call below it. */
private fun <T : Parcelable> Intent.getParcelableExtraCompat(key: String, type: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= 33) {
        getParcelableExtra(key, type)
    } else {
        // Below API 33 only the untyped call exists, and type is not passed to it.
        @Suppress("DEPRECATION")
        getParcelableExtra(key)
    }
