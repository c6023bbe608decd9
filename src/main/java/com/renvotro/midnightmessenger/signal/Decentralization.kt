package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CellFailover
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Decentralization progress

// WHAT THIS IS: the maths + copy behind the Cell screen's "Toward Decentralization" card —
// how close the network is to the Elder Loft stepping aside, and the standby banner + remembered date. The phone-local
// persistence is the small DecentralizationPrefs.
object Decentralization {

  data class Summary(
    val progress: Float, // 0 → 1: how close the network is to the Elder Loft stepping aside
    val ringLabel: String, // the big "m/n" figure inside the ring
    val cellsLine: String, // "Always-on Lofts: c of n"
    val usersLine: String, // "Confirmed users: u of k"
    val shieldLine: String, // the Elder Loft's current state
    val standby: Boolean,
  )

  // The ring fills to the always-on Loft fraction of the required count.
  fun summary(
    status: CellFailover.CutoverStatus,
    context: android.content.Context? = null,
  ): Summary {
    /**
     * The required counts floor at 1 so the fractions never divide by zero. A negative always-on
     * count reads as 0.
     */
    val cells = status.alwaysOnCells.coerceAtLeast(0)
    val reqCells = status.requiredCells.coerceAtLeast(1)
    val witnessed = status.certifiedCells
    val reqWitnessed = status.requiredCertifiedCells.coerceAtLeast(1)
    val cellFrac = cells.toFloat() / reqCells.toFloat()
    // When the server reports the certified count, that axis gates too: the ring fills to the LOWER of both
    // fractions. Without it, only the always-on fraction counts.
    val certFrac = if (witnessed != null) witnessed.toFloat() / reqWitnessed.toFloat() else cellFrac
    /**
     * Example: 6 of 10 Lofts (0.6) with 4 of 8 certified (0.5) fills to 0.5. The clamp keeps
     * counts over the requirement from overfilling the ring.
     */
    val progress = minOf(cellFrac, certFrac).coerceIn(0f, 1f)
    val standby = status.dropletState == CellFailover.DropletState.STANDBY
    /**
     * Only the always-on count is capped at 999; the required count shows as it is.
     */
    val ringLabel = "${cells.coerceAtMost(999)}/$reqCells"
    val cellsLine = if (witnessed != null) {
      cellText(context, R.string.cell_dec_cells_line_certified,
        "Always-on Lofts: $cells of $reqCells ($witnessed of $reqWitnessed certified)",
        cells, reqCells, witnessed, reqWitnessed)
    } else {
      cellText(context, R.string.cell_dec_cells_line, "Always-on Lofts: $cells of $reqCells", cells, reqCells)
    }
    /**
     * User counts are shown raw and take no part in progress.
     */
    val usersLine = cellText(context, R.string.cell_dec_users_line,
      "Confirmed users: ${status.confirmedUsers} of ${status.requiredUsers}",
      status.confirmedUsers, status.requiredUsers)
    /**
     * Any state other than STANDBY or FALLBACK reads as active.
     */
    val shieldLine = when (status.dropletState) {
      CellFailover.DropletState.STANDBY -> cellText(context, R.string.cell_dec_shield_standby,
        "Elder Loft (the first home): stepped aside, on standby")
      CellFailover.DropletState.FALLBACK -> cellText(context, R.string.cell_dec_shield_fallback,
        "Elder Loft (the first home): back in service on its own, while Lofts recover")
      else -> cellText(context, R.string.cell_dec_shield_active,
        "Elder Loft (the first home): active, still carrying the network")
    }
    return Summary(progress, ringLabel, cellsLine, usersLine, shieldLine, standby)
  }

  // The compact status line: the cells line followed by whether the Elder Loft stepped aside or is active; an
  // "isn't available" line when the status is missing or unavailable.
  fun compactLine(
    status: CellFailover.CutoverStatus?,
    context: android.content.Context? = null,
  ): String {
    // Checked before summary, so a missing or unavailable status never reaches the fraction maths.
    if (status == null || !status.available) {
      return cellText(context, R.string.cell_dec_unavailable,
        "Decentralization status isn't available from this server yet")
    }
    val s = summary(status, context)
    return if (s.standby) cellText(context, R.string.cell_dec_compact_stepped_aside,
      "${s.cellsLine} · the Elder Loft stepped aside", s.cellsLine)
    else cellText(context, R.string.cell_dec_compact_active, "${s.cellsLine} · Elder Loft active", s.cellsLine)
  }

  // The transition banner's first-seen timestamp: the date the Elder Loft was FIRST OBSERVED on standby.
  // Idempotent: returns the existing date unchanged once set; now when first seen on standby; null otherwise.
  fun firstSeen(stored: Long?, standbyNow: Boolean, now: Long): Long? = when {
    // A stored date wins even after standby ends, so the banner keeps the date first seen.
    stored != null -> stored
    standbyNow -> now
    else -> null
  }

  // THE TRANSITION BANNER LINE: "The Elder Loft stepped aside today" on the first-seen day, otherwise
  // "... stepped aside on <date>". formatDate is injected by the caller.
  fun bannerText(
    firstSeen: Long,
    now: Long,
    context: android.content.Context? = null,
    formatDate: (Long) -> String,
  ): String {
    if (sameDay(firstSeen, now)) {
      return cellText(context, R.string.cell_dec_banner_today,
        "The Elder Loft stepped aside today — the community now carries the network.")
    }
    // formatDate runs only when the first-seen day isn't today.
    val date = formatDate(firstSeen)
    return cellText(context, R.string.cell_dec_banner_on,
      "The Elder Loft stepped aside on $date — the community now carries the network.",
      date)
  }

  internal fun sameDay(a: Long, b: Long): Boolean {
    // Both calendars use the phone's default time zone, so "today" is the local day. Year and
    // day-of-year are compared together so the same date in different years differs.
    val ca = java.util.Calendar.getInstance().apply { timeInMillis = a }
    val cb = java.util.Calendar.getInstance().apply { timeInMillis = b }
    return ca.get(java.util.Calendar.YEAR) == cb.get(java.util.Calendar.YEAR) &&
      ca.get(java.util.Calendar.DAY_OF_YEAR) == cb.get(java.util.Calendar.DAY_OF_YEAR)
  }

  // Whether the dismissible banner shows right now.
  fun showBanner(standbyNow: Boolean, firstSeen: Long?, dismissed: Boolean): Boolean =
    standbyNow && firstSeen != null && !dismissed

  const val EXPLAINER = "When 10 always-on Lofts run (8 of them certified) and 5 people have confirmed their accounts, the Elder Loft steps aside on its own. It comes back only if Lofts drop."
  const val ROLLOUT = "Moving accounts to Lofts and switching the server off are rolling out."
}
