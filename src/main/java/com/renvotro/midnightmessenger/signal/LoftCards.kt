package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.CellCodes
import com.renvotro.midnightmessenger.signalpilot.OperatorCell
import com.renvotro.midnightmessenger.signalpilot.OperatorStatus
import com.renvotro.midnightmessenger.signalpilot.RelayClient

/**
 * What the loft cards say.
 *
 * A *pure* projection: it takes the operator's fleet view and the network
 * reading the relay gave us, and answers the questions the screen asks.
 * No I/O, no lifecycle, no Android.
 *
 * Numbers the relay never counted are not shown as zeros.
 */
object LoftCards {

    /** 72 counted hours is the certify gate. */
    const val CERTIFY_HOURS = 72

    enum class State { LIVE, OFFLINE, JOINING }

    /**
     * Certification progress is its own thing, separate from [State]. A
     * card can be fully certified and offline, or live and mid-probation.
     */
    sealed class Stage {
        /** Probation; [endsAt] is when it runs out. */
        data class FirstWeek(val endsAt: Long?) : Stage()

        /** Past probation, not certified and still short of 72 counted hours. */
        data object Counting : Stage()

        /** Certified, or 72h in the last 30 days. */
        data object Counts : Stage()

        /** A cell the relay does not know yet. */
        data object NotKnown : Stage()
    }

    data class Card(
        val id: String,
        val code: String?,
        val state: State,
        val stage: Stage,
        val isHome: Boolean,
        val hours7: Int,
        val hours30: Int,
        val hoursTotal: Int,
        val progress: Float,
        val hoursToGo: Int,
        /** Region label; null when the relay gave none. */
        val region: String?,
        val latencyMs: Int?,
        val aiHosts: Int,
        /**
         * Messages in the activity window: null when the relay reported no
         * activity for this loft, so it is never shown as "0".
         */
        val messages: Int?,
        val blockMinutes: Int?,
        val linkedAt: Long?,
        /** This cell's totals. Null when the relay has not said. */
        val totals: RelayClient.CellTotals? = null
    )

    data class Fleet(
        val cards: List<Card>,
        val live: Int,
        val certified: Boolean,
        val bestHours30: Int,
        val progress: Float,
        val hoursToGo: Int,
        val messages: Int?,
        val maxCells: Int
    )

    /**
     * Live first, then offline, then joining. Within a state, more counted
     * hours first, then a stable code order.
     */
    fun cards(status: OperatorStatus, network: RelayClient.NetworkStatus?): List<Card> =
        status.cells
            .map { card(it, network) }
            .sortedWith(
                compareBy<Card> { rank(it.state) }
                    .thenByDescending { it.hours30 }
                    .thenBy { CellCodes.code(it.id) }
            )

    private fun rank(state: State): Int = when (state) {
        State.LIVE -> 0
        State.OFFLINE -> 1
        State.JOINING -> 2
    }

    fun card(cell: OperatorCell, network: RelayClient.NetworkStatus?): Card {
        // Online is checked first, so an online cell is LIVE even when the relay does not know it.
        val state = when {
            cell.online -> State.LIVE
            cell.known -> State.OFFLINE
            else -> State.JOINING
        }

        val hours30 = cell.uptimeHours.last30Days.coerceAtLeast(0)
        val stage = when {
            !cell.known -> Stage.NotKnown
            cell.probation -> Stage.FirstWeek(cell.probationEndsAt)
            // Probation wins over certification, so a certified cell still on probation shows
            // FirstWeek. 72 or more counted hours counts without certification.
            cell.certified || hours30 >= CERTIFY_HOURS -> Stage.Counts
            else -> Stage.Counting
        }

        // The home cell is described by the network status itself; any other
        // cell by its entry in the peer list.
        var region: String? = null
        var latencyMs: Int? = null
        var aiHosts = 0
        // When the relay reading is missing or unavailable, region and latency stay null and AI
        // hosts 0.
        if (network != null && network.available) {
            if (network.cellId == cell.id) {
                region = network.cellRegion?.label
                // AI hosts count only for a certified cell; otherwise 0 whatever the relay
                // reports.
                aiHosts = if (network.cellCertified) network.cellAiHosts.coerceAtLeast(0) else 0
            } else {
                network.peers.firstOrNull { it.id == cell.id }?.let { peer ->
                    region = peer.region?.label
                    // A negative latency is treated as unreported and left null.
                    latencyMs = peer.latencyMs?.takeIf { it >= 0 }
                    aiHosts = if (peer.certified) peer.aiHosts.coerceAtLeast(0) else 0
                }
            }
        }
        val activity = network?.activity
        val routed = activity?.of(cell.id)
        // Null when the relay has no activity entry for this cell. Negative counts add as 0: local
        // 3 plus routes of 2, -1 and 5 gives 10.
        val messages = routed?.let {
            it.local.coerceAtLeast(0) + it.routes.sumOf { r -> r.messages.coerceAtLeast(0) }
        }

        // Elder lofts get no code.
        val code = if (isElderLoft(cell.id)) null else cell.id.let { CellCodes.code(it) }

        val isHome = network?.cellId == cell.id

        return Card(
            id = cell.id,
            code = code,
            state = state,
            stage = stage,
            isHome = isHome,
            hours7 = cell.uptimeHours.last7Days.coerceAtLeast(0),
            hours30 = hours30,
            hoursTotal = cell.uptimeHours.total.coerceAtLeast(0),
            progress = progress(hours30),
            hoursToGo = (CERTIFY_HOURS - hours30).coerceAtLeast(0),
            region = region?.takeIf { it.isNotEmpty() },
            latencyMs = latencyMs,
            aiHosts = aiHosts,
            messages = messages,
            blockMinutes = if (routed == null || activity == null) null
                           else activity.bucketMinutes.takeIf { it > 0 },
            linkedAt = cell.linkedAt.takeIf { it > 0 },
            totals = network?.totals?.firstOrNull { it.id == cell.id }
        )
    }

    /**
     * Fraction of the 72-hour gate, capped at 1: 36 hours gives 0.5, 90 gives 1.0.
     */
    fun progress(hours: Int): Float =
        (hours.toFloat() / CERTIFY_HOURS).coerceIn(0f, 1f)

    fun fleet(status: OperatorStatus, network: RelayClient.NetworkStatus?): Fleet {
        val cards = cards(status, network)
        val cells = status.cells
        // Best is the highest raw 30-day count across all cells, clamped to 0 only after taking
        // the max; an empty fleet gives 0.
        val best = cells.maxOfOrNull { it.uptimeHours.last30Days }?.coerceAtLeast(0) ?: 0
        // Cards the relay reported no activity for drop out here, so the fleet total stays null
        // rather than 0 when none reported any.
        val messages = cards.mapNotNull { it.messages }

        return Fleet(
            cards = cards,
            live = cards.count { it.state == State.LIVE },
            certified = status.cellOperatorCertified,
            bestHours30 = best,
            progress = if (status.cellOperatorCertified) 1f else progress(best),
            hoursToGo = if (status.cellOperatorCertified) 0
                        else (CERTIFY_HOURS - best).coerceAtLeast(0),
            messages = messages.takeIf { it.isNotEmpty() }?.sum(),
            maxCells = status.maxCells
        )
    }

    // ──────────────── glance: the home row ────────────────

    /** Health of the home path, from reachability and round-trip time. */
    enum class Health { GOOD, SLOW, DOWN }

    data class Glance(
        val total: Int,
        val online: Int,
        val homeId: String?,
        val homeOnline: Boolean,
        val health: Health,
        val roundTripMs: Int?,
        val kept: Int,
        val keptOnline: Int
    )

    const val SLOW_MS = 800

    fun glance(
        network: RelayClient.NetworkStatus?,
        reachable: Boolean,
        roundTripMs: Int?,
        kept: Set<String>
    ): Glance {
        val available = network != null && network.available
        // Available already implies network is non-null, so the assertion cannot throw here.
        val peers = if (available) network!!.peers else emptyList()
        val homeId = network?.cellId

        // A null round trip on a reachable path counts as GOOD; 800 ms or more is SLOW.
        val health = when {
            !reachable -> Health.DOWN
            (roundTripMs ?: 0) >= SLOW_MS -> Health.SLOW
            else -> Health.GOOD
        }

        // A kept home loft counts when it is reachable; a kept peer counts
        // when the relay says it is online.
        val keptLive = kept.count { cellId ->
            if (cellId == homeId) reachable
            else peers.any { it.id == cellId && it.online }
        }

        return Glance(
            total = if (available) peers.size + 1 else 0,
            online = if (available) (if (reachable) 1 else 0) + peers.count { it.online } else 0,
            homeId = homeId,
            homeOnline = reachable && homeId != null,
            health = health,
            roundTripMs = if (reachable) roundTripMs else null,
            kept = kept.size,
            keptOnline = keptLive
        )
    }

}
