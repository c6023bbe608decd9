/*
 * Turns an AppHaptic kind into a platform feedback constant and plays it on a View, gated by a
 * device-local switch kept in its own SharedPreferences file and by the Do Not Disturb state.
 * perform asks allowed, which lazily loads the switch once per process and then checks the
 * interruption filter. on is Compose state, so UI that reads it recomposes when setOn changes it.
 */
package com.renvotro.midnightmessenger.ui

import android.view.HapticFeedbackConstants
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Device-local haptics using Android's built-in haptic primitives. */
object AppHaptics {
    private const val PREFS = "app_haptics_v1"
    private const val KEY = "on"

    var on by mutableStateOf(true)
        private set

    /**
     * Set by the first load or by setOn; after that the stored value is not read again, so on is
     * the source of truth.
     */
    private var loaded = false

    fun load(context: Context): Boolean {
        if (!loaded) {
            loaded = true
            on = context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY, true)
        }
        return on
    }

    fun setOn(context: Context, value: Boolean) {
        loaded = true
        on = value
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY, value)
            .apply()
    }

    /**
     * Kinds without a direct older equivalent fall back below API 30 (R); for example ERROR yields
     * REJECT on 30 and above but LONG_PRESS on 29.
     */
    fun constant(kind: AppHaptic, sdk: Int): Int = when (kind) {
        AppHaptic.SELECT -> HapticFeedbackConstants.CLOCK_TICK
        AppHaptic.SENT -> if (sdk >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.KEYBOARD_TAP
        AppHaptic.RECEIVED -> HapticFeedbackConstants.KEYBOARD_TAP
        AppHaptic.LONG_PRESS -> HapticFeedbackConstants.LONG_PRESS
        AppHaptic.SUCCESS -> if (sdk >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
        AppHaptic.ERROR -> if (sdk >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
    }

    fun allowed(context: Context): Boolean {
        if (!load(context)) return false
        // With no NotificationManager, or if reading the filter throws, haptics stay allowed; only
        // ALL or UNKNOWN permit them, so priority-only, alarms-only or total silence suppress
        // feedback.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return true
        val filter = runCatching { manager.currentInterruptionFilter }
            .getOrDefault(NotificationManager.INTERRUPTION_FILTER_ALL)
        return filter == NotificationManager.INTERRUPTION_FILTER_ALL ||
            filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN
    }

    fun perform(view: View, kind: AppHaptic) {
        if (!allowed(view.context)) return
        view.performHapticFeedback(constant(kind, Build.VERSION.SDK_INT))
    }
}
