package com.renvotro.midnightmessenger.privacy

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * "Hide my IP." Two ways to hide, one off switch.
 *
 *  • [HideIpMode.TOR] — through the built-in Tor client.
 *  • [HideIpMode.CELLS] — through the cell tunnel.
 *  • [HideIpMode.OFF] — direct.
 *
 * The choice persists as a single string ("mode"); the legacy boolean
 * "enabled" (true for TOR) is read on first load and kept in sync there.
 *
 * Off by default.
 */
object HideIp {
    private const val PREFS = "hide_my_ip"
    private const val LEGACY_ENABLED = "enabled"
    private const val MODE = "mode"

    /**
     * OFF until load publishes the saved mode, so anything reading the flow before load sees OFF.
     */
    private val mutableMode = MutableStateFlow(HideIpMode.OFF)
    val mode: StateFlow<HideIpMode> = mutableMode

    /** Map a saved mode name + the legacy boolean to a mode (pure). */
    fun modeOf(saved: String?, legacyEnabled: Boolean): HideIpMode = when (saved) {
        "off" -> HideIpMode.OFF
        "cells" -> HideIpMode.CELLS
        "tor" -> HideIpMode.TOR
        else -> if (legacyEnabled) HideIpMode.TOR else HideIpMode.OFF
    }

    /** Read the saved mode without bringing the Tor stack up or touching the
     *  cell tunnel, and publish it. */
    internal fun load(context: Context): HideIpMode {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A known saved name always wins. A missing or unknown name falls back to the legacy
        // boolean: true gives TOR, false gives OFF.
        val mode = modeOf(prefs.getString(MODE, null), prefs.getBoolean(LEGACY_ENABLED, false))
        // Migrate + keep the legacy boolean honest (TOR ↔ true).
        if (prefs.getString(MODE, null) == null) prefs.edit { putString(MODE, mode.name.lowercase()) }
        // The boolean is rewritten only when it disagrees. For example, saved "cells" with legacy
        // true leaves it false.
        if (prefs.getBoolean(LEGACY_ENABLED, false) != (mode == HideIpMode.TOR)) {
            prefs.edit { putBoolean(LEGACY_ENABLED, mode == HideIpMode.TOR) }
        }
        mutableMode.value = mode
        return mode
    }

    /** The current mode. */
    fun current(context: Context): HideIpMode {
        // Returns the published flow value without rereading prefs. Until load runs, that value is
        // OFF.
        TorController.install(context)
        return mutableMode.value
    }

    /** Persist and apply a mode. OFF turns both transports off. */
    fun setMode(context: Context, next: HideIpMode) {
        TorController.install(context)
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit {
            // Lowercase name, matching the "off"/"cells"/"tor" keys that modeOf reads back.
            putString(MODE, next.name.lowercase())
        }
        // The new mode is published before the transports are switched.
        mutableMode.value = next
        // Every branch sets both transports, so at most one is left active. For TOR, Tor is
        // enabled before the tunnel is turned off.
        when (next) {
            HideIpMode.OFF -> { CellTunnelController.setActive(false); TorController.setEnabled(app, false) }
            HideIpMode.CELLS -> { CellTunnelController.setActive(true); TorController.setEnabled(app, false) }
            HideIpMode.TOR -> { TorController.setEnabled(app, true); CellTunnelController.setActive(false) }
        }
    }
}
