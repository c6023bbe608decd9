/*
 * Adds CherAmi's memory to the backup as JSON and merges it back on restore, using the shared
 * state in CherAmiCompanion, or its store when that state is empty.
 */
package com.renvotro.midnightmessenger.cherami

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.BackupExtras
import org.json.JSONObject

/**
 * Contributes CherAmi's memory to the backup and restores it from there.
 */
class CherAmiBackupExtra(private val context: Context) : BackupExtras.Extra {
    override val key = "cherAmi"

    override fun export(): JSONObject? {
        val current = CherAmiCompanion.mutableState.value
            ?: runCatching { CherAmiCompanion.store(context).load() }.getOrNull()
            ?: return null
        // A default state with no facts exports nothing.
        return if (current.facts.isNotEmpty() || current != CherAmiState()) current.memoryJson() else null
    }

    override fun restore(json: JSONObject) {
        val base = CherAmiCompanion.mutableState.value
            ?: runCatching { CherAmiCompanion.store(context).load() }.getOrNull()
            ?: CherAmiState()
        val merged = base.withMemory(json)
        // A failed save is ignored, and memory still gets the merged state.
        runCatching { CherAmiCompanion.store(context).save(merged) }
        CherAmiCompanion.mutableState.value = merged
    }
}
