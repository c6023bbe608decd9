package com.renvotro.midnightmessenger

import android.content.Context
import com.renvotro.midnightmessenger.carrier.ActiveSimLines
import com.renvotro.midnightmessenger.carrier.SimLine
import kotlinx.coroutines.CoroutineScope

/** Reads the active SIM lines, falling back to an empty list on any failure. */
internal class MainActivityRefreshCarrierAccess(
    private val context: Context,
) : suspend (CoroutineScope) -> List<SimLine> {
    /**
     * Every failure becomes emptyList(), so callers cannot tell an error from a device with no
     * active lines.
     */
    override suspend fun invoke(scope: CoroutineScope): List<SimLine> = try {
        ActiveSimLines.read(context)
    } catch (_: Throwable) {
        emptyList()
    }
}
