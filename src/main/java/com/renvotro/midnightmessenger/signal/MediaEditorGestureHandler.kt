/*
 * Turns pointer gestures on the media editor canvas into document edits, choosing a branch from
 * the current editor mode at each first touch. Draw mode grows a stroke of normalized points in a
 * live preview. Blur mode stamps circular regions along the drag. Other modes hit-test a layer,
 * then move, scale, rotate, snap or delete it. Blur and layer gestures write each intermediate
 * document straight into doc for display, then put back the starting document before a single
 * commitEdit call.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlin.math.hypot

import com.renvotro.midnightmessenger.signalpilot.BlurRegion
import com.renvotro.midnightmessenger.signalpilot.EditorDocument
import com.renvotro.midnightmessenger.signalpilot.EditorLayer
import com.renvotro.midnightmessenger.signalpilot.Stroke

/**
 * boxW and boxH are the canvas size in pixels; stroke points and blur centres are divided by them,
 * so a touch at x=540 on a 1080-wide box is stored as 0.5.
 */
internal class MediaEditorGestureHandler(
    private val boxW: Float,
    private val boxH: Float,
    private val isVideo: Boolean,
    private val modeNow: State<EditorMode>,
    private val live: MutableState<Stroke?>,
    private val docNow: State<EditorDocument>,
    private val undo: SnapshotStateList<EditorDocument>,
    private val doc: MutableState<EditorDocument>,
    private val selected: MutableState<Int?>,
    private val dragging: MutableState<Boolean>,
    private val overTrash: MutableState<Boolean>,
    private val mode: MutableState<EditorMode>,
    private val drawColorState: State<Int>,
    private val drawWidthState: State<Float>,
    private val editingText: MutableState<EditorLayer.Text?>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // With requireUnconsumed set to false, a touch already consumed by another handler
            // still starts a gesture here.
            val down = awaitFirstDown(requireUnconsumed = false)
            when (modeNow.value) {
                // Crop gestures change nothing in this handler.
                EditorMode.CROP -> Unit
                EditorMode.DRAW -> {
                    // Points are kept as a flat list of alternating x and y fractions.
                    val pts = mutableListOf(down.position.x / boxW, down.position.y / boxH)
                    live.value = Stroke(drawColorState.value, drawWidthState.value, pts.toList())
                    var ev = awaitPointerEvent()
                    // The stroke follows the first pointer until it is lifted.
                    while (ev.changes.firstOrNull()?.pressed == true) {
                        val c = ev.changes.first()
                        // The last stored point is scaled back to pixels so the spacing test below
                        // is in screen units.
                        val px = pts[pts.size - 2] * boxW
                        val py = pts[pts.size - 1] * boxH
                        // A point is added only once the finger is more than 3 px from the last
                        // one, and the list stops at 4000 entries (2000 points); later moves are
                        // still consumed but dropped.
                        if (hypot(c.position.x - px, c.position.y - py) > 3f && pts.size < 4000) {
                            pts.add(c.position.x / boxW); pts.add(c.position.y / boxH)
                            live.value = Stroke(drawColorState.value, drawWidthState.value, pts.toList())
                        }
                        c.consume()
                        ev = awaitPointerEvent()
                    }
                    // The finished stroke is added to the current document and committed, and then
                    // the preview is cleared.
                    live.value?.let { docNow.value.addStroke(it).let { d -> commitEdit(undo, doc, d) } }
                    live.value = null
                }
                EditorMode.BLUR -> {
                    // Video gets no blur regions.
                    if (isVideo) return@awaitEachGesture
                    val radius = 0.07f
                    val base = docNow.value
                    var marked = base
                    fun mark(px: Float, py: Float) {
                        // The vertical radius is rescaled by boxW/boxH so the stamp is round in
                        // pixels: on a 1000x2000 box it is 0.035 of the height, and both radii
                        // come to 70 px.
                        marked = marked.addBlur(BlurRegion(px / boxW, py / boxH, radius, boxW * radius / boxH))
                        doc.value = marked
                    }
                    var lastPos = down.position
                    mark(lastPos.x, lastPos.y)
                    var ev = awaitPointerEvent()
                    while (ev.changes.firstOrNull()?.pressed == true) {
                        val c = ev.changes.first()
                        val dxp = hypot(c.position.x - lastPos.x, c.position.y - lastPos.y)
                        val cr = radius * boxW
                        // A new stamp is placed after moving more than 90% of the pixel radius (63
                        // px when the radius is 70 px), so neighbouring stamps overlap.
                        if (dxp > cr * 0.9f) { mark(c.position.x, c.position.y); lastPos = c.position }
                        c.consume()
                        ev = awaitPointerEvent()
                    }
                    doc.value = base // mark() advanced the live doc per-stamp — restore, then commit one undo step
                    commitEdit(undo, doc, marked)
                }
                else -> {
                    // Other modes: hit-test the down position, then drag, pinch or rotate the hit layer
                    val base = docNow.value
                    // The hit test takes the touch in pixels, a 24 px tolerance and a per-layer
                    // half-size.
                    val hit = base.topmostAt(down.position.x, down.position.y, boxW, boxH, 24f) { MediaArt.halfSize(it, boxW) }
                    hit?.let { selected.value = it.id }
                    var anchor = hit
                    var work = base
                    var didMove = false
                    var totalPan = Offset.Zero
                    var ev = awaitPointerEvent()
                    // Unlike draw and blur, this loop runs until every pointer is up, so a
                    // two-finger pinch keeps working.
                    while (ev.changes.any { it.pressed }) {
                        if (anchor != null) {
                            val pan = ev.calculatePan()
                            if (!didMove) totalPan += pan
                            val zoom = ev.calculateZoom()
                            val rot = ev.calculateRotation()
                            // Once the threshold is crossed, didMove keeps later small pans
                            // applied. Before that, pans are held until they total 4 px so a tap
                            // does not nudge the layer, while any zoom or rotation counts at once.
                            if (didMove || totalPan.getDistance() >= 4f || zoom != 1f || rot != 0f) {
                                // The first applied step uses the whole held-back pan, so the
                                // movement before the threshold is not lost.
                                val step = if (didMove) pan else totalPan
                                didMove = true
                                dragging.value = true
                                work = work.update(anchor.id) {
                                    it.placed(it.transform.gesture(step.x, step.y, zoom, rot, boxW, boxH))
                                }
                                doc.value = work
                                // The trash zone is within 80 px of the horizontal centre and in
                                // the bottom 150 px; on a 1080x1920 box that is x 460–620 and y
                                // above 1770.
                                val dropZone = ev.changes.first().position
                                overTrash.value =
                                    abs(dropZone.x - boxW / 2) < 80f &&
                                        dropZone.y > boxH - 150f
                                // Events are consumed only once a change has been applied.
                                ev.changes.forEach { it.consume() }
                            }
                        }
                        ev = awaitPointerEvent()
                    }
                    // A Text layer that was touched but not moved counts as a tap.
                    val tappedText = anchor as? EditorLayer.Text
                    if (anchor != null && didMove) {
                        doc.value = base // live doc carried the gesture; restore, then one undo step
                        // A drop over the trash removes the layer; otherwise its transform is
                        // snapped before the commit.
                        commitEdit(undo, doc,
                            if (overTrash.value) work.remove(anchor.id)
                            else work.update(anchor.id) { it.placed(it.transform.snapped()) }
                        )
                        if (overTrash.value) selected.value = null
                    } else if (tappedText != null) {
                        // Reopen the tapped text in the editor.
                        editingText.value = tappedText
                        mode.value = EditorMode.TEXT
                    } else if (hit == null) {
                        selected.value = null
                    }
                    // Both flags are cleared at the end of every gesture in this branch, whatever
                    // its outcome.
                    dragging.value = false; overTrash.value = false
                }
            }
        }
    }
}
