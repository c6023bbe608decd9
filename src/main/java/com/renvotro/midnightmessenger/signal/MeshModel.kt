package com.renvotro.midnightmessenger.signal

/**
 * The mesh rendering model.
 *
 *   cells    — one ring node each.
 *   links    — edges between two cells.
 *   homeIndex — the cell that represents your own home Loft.
 *   entryIndex — the cell where you enter the mesh.
 *   connected — whether you are connected.
 *   cellsOn  — whether the per-cell local-reporting toggle is on.
 *   roundTripMs — measured round trip in ms, or null until the first measurement.
 */
class MeshModel(
    val cells: List<MeshCell>,
    val links: List<MeshLink>,
    val homeIndex: Int,
    val entryIndex: Int,
    val connected: Boolean,
    val cellsOn: Boolean,
    val roundTripMs: Long?,
    val youLabel: String,
    /** Per-peer home Loft. */
    val recipientHomes: IntArray,
)
