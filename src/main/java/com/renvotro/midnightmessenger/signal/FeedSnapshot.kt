package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CellCodes
import com.renvotro.midnightmessenger.signalpilot.RelayClient

/**
 * The map's scene, snapshotted from the most recent [RelayClient.NetworkStatus]. Plain values
 * only, so rendering never reaches back into relay state.
 */
class FeedSnapshot(
    val homeId: String?,
    val homeName: String,
    /** id → (display name, online) for each peer cell. */
    val peers: Map<String, Pair<String, Boolean>>,
    val dropletId: String?,
    val shield: ShieldState?,
    val blockEnd: Long?,
    val blockMessages: Int?,
    val roundTripMs: Long,
    val cellsOn: Boolean,
) {
    companion object {
        fun of(
            status: RelayClient.NetworkStatus?,
            roundTripMs: Long,
            context: Context? = null,
        ): FeedSnapshot {
            val labels = statusLabels(status, context)
            val homeId = status?.cellId
            val droplet = status?.droplet
            // A label from the status wins over the generic cell name; either way loftName gets
            // the final say.
            fun nameOf(id: String): String =
                loftName(id, labels[id] ?: cellDisplayName(id, context = context), status, context)
            // Peers are listed only when the status is available; otherwise, or with no status,
            // the map is empty. A repeated id keeps its last entry.
            val peers = status?.takeIf { it.available }?.peers.orEmpty().associate {
                it.id to (nameOf(it.id) to it.online)
            }
            // A null status gives no home id, the default home name and cells off.
            return FeedSnapshot(
                homeId = homeId,
                homeName = homeId?.let { nameOf(it) } ?: cellText(context, R.string.cell_your_home_cell, "Your home Loft"),
                peers = peers,
                dropletId = droplet?.id,
                shield = droplet?.let { shieldStateOf(it.state) },
                blockEnd = status?.activity?.to,
                blockMessages = status?.activity?.let { blockTotal(it) },
                roundTripMs = roundTripMs,
                cellsOn = status?.cellsOn ?: false,
            )
        }
    }
}

/** The names operators gave their Lofts in [status], by id: the home cell's and each peer's. */
private fun statusLabels(status: RelayClient.NetworkStatus?, context: Context?): Map<String, String> {
    if (status == null) return emptyMap()
    val named = status.peers.mapNotNull { peer -> peer.name?.takeIf { it.isNotBlank() }?.let { peer.id to it } }.toMap()
    val home = status.cellId?.let { id -> status.cellName?.takeIf { it.isNotBlank() }?.let { id to it } }
    return if (home == null) named else named + home
}

/** A Loft with no chosen name is shown by its cell code. */
private fun cellDisplayName(id: String, context: Context?): String = CellCodes.code(id)
