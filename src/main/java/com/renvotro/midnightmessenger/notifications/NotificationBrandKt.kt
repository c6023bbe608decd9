@file:JvmName("NotificationBrandKt")

package com.renvotro.midnightmessenger.notifications

import android.content.Context
import androidx.core.app.NotificationCompat

/** Carrier-branded, one line at the call site. Chain `.build()` after it. */
fun NotificationCompat.Builder.carrierBrand(
    context: Context,
    large: Boolean = false,
): NotificationCompat.Builder = NotificationBrand.apply(this, context, large)
