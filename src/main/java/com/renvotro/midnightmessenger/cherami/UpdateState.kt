package com.renvotro.midnightmessenger.cherami

import android.content.Context
import kotlinx.coroutines.sync.withLock

/** Hands the current state to `change` and stores whatever it returns. */
suspend fun updateState(context: Context, change: (CherAmiState) -> CherAmiState) {
    CherAmiCompanion.load(context)
    CherAmiCompanion.mutex.withLock {
        val next = change(CherAmiCompanion.mutableState.value ?: CherAmiState())
        // Save failures are ignored; in-memory state still advances, so memory and disk can
        // differ.
        runCatching { CherAmiCompanion.store(context).save(next) }
        CherAmiCompanion.mutableState.value = next
    }
}
