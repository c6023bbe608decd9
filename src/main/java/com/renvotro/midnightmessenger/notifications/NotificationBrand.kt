package com.renvotro.midnightmessenger.notifications

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.LoftColors

/**
 * The brand on every notification this app posts: the small status-bar icon, the accent
 * colour — and optionally the logo as the large icon, so an alert reads as coming from this
 * app.
 *
 * One place, so every notification is branded the same way. There is deliberately nothing in
 * here about WHAT is shown on the notification.
 */
object NotificationBrand {

    /** The accent colour, from [LoftColors.ours] — one number for every notification. */
    val ACCENT: Int = LoftColors.ours.toArgb()

    /**
     * The last rendered logo, with the size it was rendered at: a brand mark does not change,
     * and this runs per alert otherwise. Only reused when the size matches.
     */
    @Volatile private var cached: Pair<Int, Bitmap>? = null

    /**
     * The brand logo rasterised at the platform's notification large-icon size, falling back
     * to 64dp. Null if the drawable or its bitmap cannot be produced.
     */
    fun largeIcon(context: Context): Bitmap? {
        // A missing dimension throws, and that is treated like 0. Either way the size falls back
        // to 64dp; at density 2.0 that is 128 px.
        val size = runCatching {
            context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
        }.getOrDefault(0).takeIf { it > 0 }
            ?: (64 * context.resources.displayMetrics.density).toInt()

        // The volatile field is read once into a local, so the size check and the returned bitmap
        // come from the same pair.
        val memo = cached
        // A recycled bitmap can no longer be drawn, so it is rendered again instead of reused.
        if (memo != null && memo.first == size && !memo.second.isRecycled) return memo.second

        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_brand_logo) ?: return null
        // Rendered at the requested size rather than the drawable's own.
        val bitmap = runCatching { drawable.toBitmap(size, size, Bitmap.Config.ARGB_8888) }
            .getOrNull() ?: return null
        // Only one size is kept. Asking for a different size replaces the cache, and concurrent
        // callers may each render, with the last write kept.
        cached = size to bitmap
        return bitmap
    }

    /**
     * Stamps the brand onto [builder] and returns it, so call sites can still chain `.build()`.
     *
     * The large icon is optional because it is a bitmap, and building one is work an alert has
     * no business doing unless it is going to carry it.
     */
    fun apply(
        builder: NotificationCompat.Builder,
        context: Context,
        large: Boolean = false,
    ): NotificationCompat.Builder {
        // Android will not post a notification without a small icon, so this is set
        // unconditionally.
        builder.setSmallIcon(R.drawable.ic_stat_cher_ami).setColor(ACCENT)
        // If no logo can be produced, the notification still goes out without a large icon.
        if (large) largeIcon(context)?.let(builder::setLargeIcon)
        return builder
    }
}
