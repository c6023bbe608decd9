/*
 * Keeps the Loft-hop on/off choice in shared preferences and mirrors it in a volatile field and a
 * StateFlow. install must run first, and every public call does it.
 */
package com.renvotro.midnightmessenger.privacy

import android.content.Context
import androidx.core.content.edit
import com.renvotro.midnightmessenger.signalpilot.LoftHopTransport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The persisted Loft-hop switch — ON by default. The transport reads it live.
 */
object LoftHopSetting {
    private const val PREFS = "loft_hop_v1"
    private const val ENABLED = "enabled"

    /**
     * Stays false until install publishes the stored value, which defaults to true.
     */
    private val mutableEnabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = mutableEnabled

    @Volatile private var installed = false
    @Volatile private var on = false

    /** Idempotent one-shot: read the persisted choice (default ON) and wire live reads. */
    fun install(context: Context) {
        if (installed) return
        // The double check means concurrent first calls read preferences and wire the transport
        // only once.
        synchronized(this) {
            if (installed) return
            on = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(ENABLED, true) // default ON
            mutableEnabled.value = on
            // The lambda reads the field on each call, so later calls to set reach the transport
            // without wiring it again.
            LoftHopTransport.switchOn = { on }
            installed = true
        }
    }

    fun isOn(context: Context): Boolean {
        install(context)
        return on
    }

    fun set(context: Context, value: Boolean) {
        install(context)
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit { putBoolean(ENABLED, value) }
        // The preference is written before the field and the flow change.
        on = value
        mutableEnabled.value = value
    }
}
