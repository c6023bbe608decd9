/*
 * Under the shared mutex, deletes the store and resets memory to a default state.
 */
package com.renvotro.midnightmessenger.cherami

import android.content.Context
import kotlinx.coroutines.sync.withLock

suspend fun resetState(context: Context) {
    CherAmiCompanion.mutex.withLock {
        CherAmiCompanion.store(context).delete()
        CherAmiCompanion.mutableState.value = CherAmiState()
    }
}
