/*
 * Sets seenPairedReflection to true in the CherAmiCompanion state, copying every other field
 * unchanged.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.cherami.CherAmiCompanion

private suspend fun markCherAmiGuideSeen(context: Context) {
    CherAmiCompanion.update(context) { state ->
        state.copy(
            seenPairedReflection = true,
        )
    }
}
