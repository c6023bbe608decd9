package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Stories
import kotlin.Pair

private fun readRings(s: MutableState<Pair<List<Stories.Ring>, Int>?>): Pair<List<Stories.Ring>, Int>? = s.value

private fun writeRings(s: MutableState<Pair<List<Stories.Ring>, Int>?>, v: Pair<List<Stories.Ring>, Int>?) { s.value = v }

private fun readSelectedRing(s: MutableState<Stories.Ring?>): Stories.Ring? = s.value

private fun writeSelectedRing(s: MutableState<Stories.Ring?>, v: Stories.Ring?) { s.value = v }

private fun readFlagOne(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlagOne(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readFlagTwo(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlagTwo(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun selectRing(ring: Stories.Ring, selectedRing: MutableState<Stories.Ring?>) {
    writeSelectedRing(selectedRing, ring)
}

/**
 * Rings are set to null before onRun, so the callback already sees the cleared state.
 */
private fun clearRingsAndRun(onRun: () -> Unit, ringsState: MutableState<Pair<List<Stories.Ring>, Int>?>) {
    writeRings(ringsState, null)
    onRun()
}

/**
 * The flag is reset before onRun for the same ordering reason.
 */
private fun closeFlagOneAndRun(onRun: () -> Unit, flagOne: MutableState<Boolean>) {
    writeFlagOne(flagOne, false)
    onRun()
}

private fun closeFlagTwoAndRun(onRun: () -> Unit, flagTwo: MutableState<Boolean>) {
    writeFlagTwo(flagTwo, false)
    onRun()
}

/** Mute/unmute entry of a ring's menu; closes the menu and toggles the author's muted flag. */
@Composable
private fun ColumnScope.UpdatesStripMenuItem(onSetMuted: (String, Boolean) -> Unit, ring: Stories.Ring, selectedRing: MutableState<Stories.Ring?>) {
    // The click handler is remembered per onSetMuted and ring, so a recomposed ring with a changed
    // muted flag gets a fresh handler rather than toggling from a stale value. Clearing
    // selectedRing first closes the menu before the callback runs.
    DropdownMenuItem(
            text = { Text(if (ring.muted) stringResource(R.string.upd_unmute_updates) else stringResource(R.string.upd_mute_updates)) },
            onClick = remember(onSetMuted, ring) { { writeSelectedRing(selectedRing, null); onSetMuted(ring.author, !ring.muted) } }
        )
}
