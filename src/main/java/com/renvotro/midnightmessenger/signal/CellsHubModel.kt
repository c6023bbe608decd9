package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CellCodes
import com.renvotro.midnightmessenger.signalpilot.OperatorCell
import com.renvotro.midnightmessenger.signalpilot.OperatorStatus
import com.renvotro.midnightmessenger.signalpilot.RelayClient

/**
 * Builds the rows and text for the "Your Lofts" hub from the operator status.
 * Text comes from string resources when a [Context] is given, else the English fallback.
 */
internal object CellsHubModel {

    /** Hours online within [CERTIFY_DAYS] days behind "X of 72 h" and the keeper badge. */
    const val CERTIFY_HOURS = 72
    const val CERTIFY_DAYS = 30

    const val DOWNLOAD_HOST = "relay.loftnet.example"
    const val DOWNLOAD_PAGE = "https://relay.loftnet.example/download/"
    const val REFRESH_HINT = "Refresh the code on your Loft and scan again."

    /** Where to find the Loft's QR code on the computer. */
    val FIND_QR_STEPS = listOf(
        "Windows: right-click the CarrierMSG icon by the clock (it may be under the ^ arrow) and choose Show my QR code.",
        "Mac or Linux: open the Loft's dashboard in a browser and go to Activate. Its address ends in #activate, usually http://127.0.0.1:8787/dashboard#activate.",
        "The code works once, for 10 minutes. If it runs out, choose Refresh code on the Loft.",
    )

    /** "X of 72 h in 30 days", with the hours clamped to 0..[CERTIFY_HOURS]. */
    fun hoursLine(hours: Int, context: Context? = null): String {
        // Out-of-range hours are clamped for display, so 90 shows as "72 of 72 h in 30 days" and
        // -3 shows as "0 of 72 h in 30 days".
        val clamped = hours.coerceIn(0, CERTIFY_HOURS)
        return cellText(
            context, R.string.cell_hub_hours_line,
            "$clamped of $CERTIFY_HOURS h in $CERTIFY_DAYS days",
            clamped, CERTIFY_HOURS, CERTIFY_DAYS,
        )
    }

    /** Progress bar fraction, 0..1. */
    fun progress(hours: Int): Float = (hours.toFloat() / CERTIFY_HOURS).coerceIn(0f, 1f)

    /** A linked Cell as the UI needs it: stable id, short code, reported uptime. */
    class LinkedCell(
        val id: String,
        val code: String,
        val online: Boolean,
        val hours7: Int,
        val hours30: Int,
        val hoursTotal: Int,
        val certified: Boolean,
        val probation: Boolean,
        val probationEndsAt: Long?,
        val known: Boolean,
        val linkedAt: Long,
        /** AI-provider hosts this Cell has carried, never below 0. */
        val aiHosts: Int,
    )

    /**
     * NONE is used whenever there is no Cell state to show: not ready, status missing, or nothing
     * linked.
     */
    enum class Dot { LIVE, OFFLINE, NONE }

    /** The summary driving the Home parent card. */
    class Summary(
        val title: String,
        val detail: String,
        val dot: Dot,
        /** Best per-cell hours in [CERTIFY_DAYS] — the number behind "X of 72 h". */
        val hours: Int,
        val certified: Boolean,
        /** Sum of [LinkedCell.aiHosts] across all Cells. */
        val aiHosts: Int,
        /** True when the scan action applies. */
        val canScan: Boolean,
    )

    /**
     * Turns the operator status into display rows, sorted live first, then by
     * 30-day hours (most first), then by code.
     */
    fun linkedCells(
        status: OperatorStatus,
        network: RelayClient.NetworkStatus?,
    ): List<LinkedCell> {
        // Codes are looked up for all Cells at once; a Cell without one gets a code from its id.
        val codes = CellCodes.labels(status.cells.map { it.id })
        val rows = status.cells
            .map { cell -> view(cell, codes[cell.id] ?: CellCodes.code(cell.id), network) }
        /**
         * Live Cells come first, then most 30-day hours. Ties fall back to code, so rows keep a
         * fixed order between refreshes. A live Cell with 5 h sorts above an offline one with 60
         * h.
         */
        return rows.sortedWith(
            compareByDescending<LinkedCell> { it.online }
                .thenByDescending { it.hours30 }
                .thenBy { it.code },
        )
    }

    /**
     * aiHosts is floored at 0 here, so the Summary total built from these rows never drops below
     * 0.
     */
    private fun view(
        cell: OperatorCell,
        code: String,
        network: RelayClient.NetworkStatus?,
    ): LinkedCell =
        LinkedCell(
            id = cell.id,
            code = code,
            online = cell.online,
            hours7 = cell.uptimeHours.last7Days,
            hours30 = cell.uptimeHours.last30Days,
            hoursTotal = cell.uptimeHours.total,
            certified = cell.certified,
            probation = cell.probation,
            probationEndsAt = cell.probationEndsAt,
            known = cell.known,
            linkedAt = cell.linkedAt,
            aiHosts = aiHostsOf(cell.id, network).coerceAtLeast(0),
        )

    /** "Live · 7 h this week · 40 h in 30 days" — the second line of a Cell row. */
    fun cellDetail(cell: LinkedCell, context: Context? = null): String {
        // The state word is resolved on its own so the localized "Live" or "Offline" goes into the
        // detail format as an argument.
        val live = if (cell.online) {
            cellText(context, R.string.cell_live, "Live")
        } else {
            cellText(context, R.string.state_offline, "Offline")
        }
        return cellText(
            context, R.string.cell_hub_cell_detail,
            "$live · ${cell.hours7} h this week · ${cell.hours30} h in 30 days",
            live, cell.hours7, cell.hours30,
        )
    }

    /** Highest 30-day hours across all Cells, 0 when there are none. */
    fun bestHours(status: OperatorStatus): Int =
        status.cells.maxOfOrNull { it.uptimeHours.last30Days } ?: 0

    /**
     * The parent Home card's content: an offer to run a Loft when not ready,
     * a checking/failed line while the status is missing, else the linked
     * Lofts with the best 30-day hours toward the keeper badge.
     */
    fun summary(
        ready: Boolean,
        status: OperatorStatus?,
        network: RelayClient.NetworkStatus?,
        failed: Boolean,
        context: Context? = null,
    ): Summary {
        val title = cellText(context, R.string.cell_hub_your_cells, "Your Lofts")
        // Without readiness there is nothing to link, so the scan action is off and every number
        // is zero.
        if (!ready) {
            return Summary(
                cellText(context, R.string.cell_run_title, "Run a Loft"),
                cellText(
                    context, R.string.cell_hub_summary_not_ready,
                    "Help carry the network from your computer. Set up chats to link it.",
                ),
                Dot.NONE, 0, false, 0, false,
            )
        }
        // Both branches keep canScan true, so tapping the card still works while the status is
        // missing or failed.
        if (status == null) {
            return if (failed) {
                Summary(title, cellText(context, R.string.cell_hub_summary_failed,
                    "Couldn't check your Lofts right now. Tap to try again."),
                    Dot.NONE, 0, false, 0, true)
            } else {
                Summary(title, cellText(context, R.string.cell_checking_cells, "Checking your Lofts…"),
                    Dot.NONE, 0, false, 0, true)
            }
        }
        val cells = linkedCells(status, network)
        // Taken from the raw status rather than the sorted rows. It equals the highest hours30
        // among them, or 0 when there are no Cells.
        val best = bestHours(status)
        // Certification comes from the operator as a whole, not from any single Cell.
        val certified = status.cellOperatorCertified
        val aiHosts = cells.sumOf { it.aiHosts }
        // An empty list still carries the operator's certified flag, but hours and aiHosts stay 0.
        if (cells.isEmpty()) {
            // Nothing linked yet — the scan action links the first one.
            return Summary(title, cellText(context, R.string.cell_hub_summary_none,
                "No Loft linked yet. Scan the QR on your Loft's screen to link it."),
                Dot.NONE, 0, certified, 0, true)
        }
        val live = cells.count { it.online }
        // A single Loft is shown by name with its state. Several are shown as a count, e.g. 3
        // Lofts with 1 online gives "3 Lofts · 1 live".
        val label = if (cells.size == 1) {
            val state = if (cells[0].online) {
                cellText(context, R.string.cell_live, "Live")
            } else {
                cellText(context, R.string.state_offline, "Offline")
            }
            val name = loftName(cells[0].id, cells[0].code, network, context)
            cellText(context, R.string.cell_hub_title_one, "$name · $state", name, state)
        } else {
            cellText(context, R.string.cell_hub_title_many, "${cells.size} Lofts · $live live", cells.size, live)
        }
        // Certified keepers see raw hours, floored at 0 but not capped. Everyone else sees
        // progress capped at 72, e.g. best 40 gives "40 of 72 h in 30 days toward the Loft keeper
        // badge".
        val detail = if (certified) {
            cellText(
                context, R.string.cell_hub_detail_certified,
                "Certified Loft keeper · ${best.coerceAtLeast(0)} h online in $CERTIFY_DAYS days",
                best.coerceAtLeast(0),
            )
        } else {
            cellText(
                context, R.string.cell_hub_detail_toward,
                "${hoursLine(best)} toward the Loft keeper badge",
                hoursLine(best, context),
            )
        }
        // The dot is LIVE when at least one Cell is online, even if the rest are offline.
        return Summary(label, detail, if (live > 0) Dot.LIVE else Dot.OFFLINE, best,
            certified, aiHosts, true)
    }

    /**
     * Why scanned text does NOT parse as a Loft activation, in words for a
     * keeper standing in front of their Loft's screen. Null means the link is good.
     */
    fun scanProblem(raw: String?, context: Context? = null): String? {
        // Null and whitespace-only input both become empty, so they get the "Nothing was read"
        // message.
        val text = raw?.trim().orEmpty()
        // A good link returns before any prefix checks, so the checks below only sort out
        // failures.
        if (MidnightSelectLinks.parseCell(text) != null) return null
        // The Loft-specific prefixes must be tested before the general ones, since the general
        // prefixes also match Loft codes.
        return when {
            text.isEmpty() -> cellText(context, R.string.cell_scan_problem_empty,
                "Nothing was read. Point the camera at the QR on your Loft's screen.")
            (
                // A Loft-shaped code that didn't parse: damaged or cut off.
                text.startsWith("midnightselect://cell") ||
                    text.startsWith("https://loftnet.example/cell")
                ) ->
                    cellText(context, R.string.cell_scan_problem_damaged,
                        "This Loft code looks damaged or cut off. Refresh the code on your Loft and scan again.")
            (
                text.startsWith("midnightselect://") ||
                    text.startsWith("https://loftnet.example/")
                ) ->
                    cellText(context, R.string.cell_scan_problem_other_code,
                        "That's a CarrierMSG code, but not a Loft code. Scan the QR your Loft shows.")
            else ->
                cellText(context, R.string.cell_scan_problem_not_cell,
                    "That isn't a CarrierMSG Loft code. On the computer, choose Show my QR code on the Loft and scan that.")
        }
    }

    /** Parse a pasted Loft link; null if it's not a cell activation. */
    fun parsePasted(raw: String?): MidnightSelectLinks.CellActivation? =
        MidnightSelectLinks.parseCell(raw?.trim())
}
