package com.renvotro.midnightmessenger.ui

import android.view.Window
import android.view.WindowManager
import java.util.WeakHashMap

/** Applies the screenshot policy to every attached window. */
object AppProtectedWindows {
    /**
     * Weak keys let windows that are never detached be collected. Each value is that window's
     * alwaysSecure flag.
     */
    private val reported = WeakHashMap<Window, Boolean>()
    private var secure = true

    fun update(value: Boolean) {
        secure = value
        reported.keys.toList().forEach { apply(it) }
    }

    fun attach(window: Window, alwaysSecure: Boolean = false) {
        reported[window] = alwaysSecure
        apply(window)
    }

    fun detach(window: Window) {
        reported.remove(window)
    }

    private fun apply(window: Window) {
        val local = reported[window]
        // Either the global policy or the per-window flag keeps FLAG_SECURE set.
        if (secure || local == true) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
