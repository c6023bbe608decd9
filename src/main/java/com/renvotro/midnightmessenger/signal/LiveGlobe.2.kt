package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.renvotro.midnightmessenger.ui.AppHaptic

internal fun readFrame(state: MutableIntState): Int = state.intValue

/** Seconds elapsed since [startNanos] (a [System.nanoTime] stamp). */
internal fun camNow(startNanos: Long): Float = (System.nanoTime() - startNanos) / 1E9f

private fun readStartNanos(state: MutableLongState): Long = state.longValue

private fun readHitCount(state: MutableIntState): Int = state.intValue

internal fun readLastTouchNanos(state: MutableLongState): Long = state.longValue

internal fun readDragging(state: MutableState<Boolean>): Boolean = state.value

private fun writeDragging(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedId(state: MutableState<String?>): String? = state.value

private fun readFocusIndex(state: MutableIntState): Int = state.intValue

internal fun readBubble(state: MutableState<GlobeBubble?>): GlobeBubble? = state.value

/**
 * Counts only animated moves, so instant jumps leave the hit count unchanged.
 */
internal fun bump(animate: Boolean, hitCountState: MutableIntState) {
    if (animate) {
        setHitCount(hitCountState, readHitCount(hitCountState) + 1)
    }
}

private fun hitAt(
    hits: GlobeHits,
    selectedState: MutableState<String?>,
    tap: Offset,
    celTap: Float,
): GlobeHit? {
    val fanArea = hits.fanArea
    // Fan hits are searched only while something is selected and the tap lies inside the fan area;
    // otherwise the ordinary hits are used.
    val candidates = if (readSelectedId(selectedState) != null && fanArea != null && fanArea(tap)) {
        hits.fan
    } else {
        hits.hits
    }
    // Rectangle hits take priority over point hits, and among overlapping rectangles the earliest
    // in the list wins.
    val direct = candidates.firstOrNull { it.rect?.contains(tap) == true }
    if (direct != null) return direct
    // Hits without a rectangle are matched by the nearest point within the tap radius.
    return candidates
        .filter { it.rect == null }
        .minByOrNull { (it.at - tap).getDistance() }
        ?.takeIf { (it.at - tap).getDistance() <= celTap }
}

private fun flyTo(
    camera: GlobeCamera,
    animate: Boolean,
    onHaptic: (AppHaptic) -> Unit,
    fanPositionsState: State<Map<String, FloatArray>>,
    startNanos: Long,
    hitCountState: MutableIntState,
    id: String,
    zoom: Float,
) {
    // An id with no fan position makes this a no-op: no camera move, haptic or hit-count bump.
    val fan = readFanPositions(fanPositionsState)[id] ?: return
    // Destructuring a FloatArray reads indices 0 to 2, so a stored position shorter than three
    // floats throws here.
    val (dx, dy, dz) = fan
    camera.flyToPoint(dx, dy, dz, zoom, camNow(startNanos), animate)
    if (animate && camera.step(camNow(startNanos), 0f)) onHaptic(AppHaptic.SELECT)
    bump(animate, hitCountState)
}
