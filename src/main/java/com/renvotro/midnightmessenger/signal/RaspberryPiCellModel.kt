/*
 * Turns owned-cell and sponsorship records into display text for the Raspberry Pi Loft screens,
 * and holds the setup guide text, the hosts, a view link builder and a Wi-Fi settings check. The
 * object keeps no mutable state; apart from copy, which writes to the system clipboard, each
 * function returns text built from its arguments. Each shown string goes through cellText with a
 * resource id and an English default, so most helpers take an optional context. Where several
 * flags may be set at once, the line builders test them in a fixed order and the first match wins.
 */
package com.renvotro.midnightmessenger.signal

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.graphics.Color
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.OwnerCell
import com.renvotro.midnightmessenger.signalpilot.OwnerSponsorship

/**
 * Display text and helpers for the owned-cell (Raspberry Pi Loft) flow.
 */
object RaspberryPiCellModel {
    const val IMAGER_REPO: String =
        "relay.skylark.example/download/pi/imager.json"
    /** Host name the Pi answers on during setup. */
    const val LOCAL_HOST: String = "skylark-loft.example"
    /**
     * Host used by viewUrl to build the view link.
     */
    const val GUIDE_HOST: String = "skylark.example"
    const val GUIDE_PAGE: String = "https://skylark.example/raspberry-pi"
    /** Poll interval in milliseconds. */
    const val POLL_MS: Long = 30_000

    /** Color for an offline cell. */
    val OFFLINE_RED: Color = Color(0xFFEF4444)

    const val FILE_NAME: String = "skylark-loft.txt"

    /** The four guide steps, in order. */
    val STEPS: List<String> = listOf(
        "Write Skylark Loft to a microSD card with Raspberry Pi Imager " +
            "from skylark.example/raspberry-pi.",
        "Put it in the Pi and plug in the power. With no network cable, join the " +
            "Wi-Fi \"Skylark-Setup-XXXX\" from your phone to give it your Wi-Fi.",
        "Open $LOCAL_HOST on a phone or computer on the same network and enter your " +
            "setup code (or scan its QR code with this app). A Pi already linked to someone " +
            "else moves to your account when you enter your code there within 2 hours of plugging it in.",
        "It shows under Your Lofts within a few minutes.",
    )

    /** The token goes in the URL fragment, so it isn't sent to the server. */
    fun viewUrl(token: String): String {
        // Throws IllegalArgumentException unless the token is exactly 43 characters from A-Z, a-z,
        // 0-9, '_' and '-'; a 44-character token or one containing '+' is rejected.
        require(token.matches(Regex("^[A-Za-z0-9_-]{43}$")))
        return "https://$GUIDE_HOST/cells#v=$token"
    }

    /**
     * Copies the setup code to the clipboard, marked sensitive so it is
     * hidden from clipboard previews.
     */
    fun copy(
        context: android.content.Context,
        code: String
    ) {
        // With no clipboard service the call returns without copying anything.
        val clipboard = context.getSystemService(ClipboardManager::class.java)
            ?: return
        val clip = ClipData.newPlainText("Setup code", code)
        // The sensitive flag is set on the description before setPrimaryClip, since the clip is
        // handed to the clipboard at that call.
        clip.description.extras =
            android.os.PersistableBundle().apply {
                putBoolean("android.content.extra.IS_SENSITIVE", true)
            }
        // Replaces whatever the primary clip held before.
        clipboard.setPrimaryClip(clip)
    }

    /** Display order: online first, then by code. */
    fun ordered(cells: List<OwnerCell>): List<OwnerCell> =
        cells.sortedWith(
            compareByDescending<OwnerCell> { it.online }.thenBy { it.code },
        )

    /** Display name for a known model key, or null when the key is unknown. */
    fun modelName(model: String?): String? =
        when (model) {
            "pizero2" -> "Raspberry Pi Zero 2 W"
            "pi3" -> "Raspberry Pi 3"
            "pi4" -> "Raspberry Pi 4"
            "pi5" -> "Raspberry Pi 5"
            "pi400" -> "Raspberry Pi 400"
            else -> null
        }

    /**
     * "model · vVERSION" — the device kind or the named model, and the
     * version only when one is known.
     */
    fun deviceLine(
        cell: OwnerCell,
        context: android.content.Context? = null
    ): String? {
        // An unknown or null model on a Pi still gives "Raspberry Pi"; any device other than
        // "raspberry-pi" or "server", including null, is shown as a computer.
        val kind =
            if (cell.device == "raspberry-pi") {
                modelName(cell.model) ?: "Raspberry Pi"
            } else if (cell.device == "server") {
                context.cellText(R.string.cell_pi_device_server, "Server")
            } else {
                context.cellText(R.string.cell_pi_device_computer, "Computer")
            }
        val version = cell.version
        // listOfNotNull drops a missing version, so a Pi 4 with version 1.2 gives "Raspberry Pi 4
        // · v1.2" and one without a version gives just "Raspberry Pi 4".
        val parts = listOfNotNull(kind, version?.let { "v$it" })
        return parts.joinToString(" · ")
    }

    /** "Online" / "Offline since …"; the caller formats the time. */
    fun stateLine(
        cell: OwnerCell,
        context: android.content.Context? = null,
        time: (Long) -> String
    ): String {
        if (cell.online) return context.cellText(R.string.state_online, "Online")
        // since is preferred over lastSeenAt, and time is only called when one of them is set.
        val at = cell.since ?: cell.lastSeenAt
        val when_ = at?.let(time)
        return if (when_ != null) {
            // If the formatted lookup yields null, the plain "Offline" text is used instead.
            context.cellText(R.string.cell_pi_offline_since, "Offline since $when_", when_)
                ?: context.cellText(R.string.state_offline, "Offline")
        } else {
            context.cellText(R.string.state_offline, "Offline")
        }
    }

    /** Relay state, ownership state and 30-day uptime, joined for display. */
    fun detailLine(
        cell: OwnerCell,
        context: android.content.Context? = null
    ): String {
        val relay =
            if (cell.relaying) {
                context.cellText(R.string.cell_pi_relaying, "Relaying")
            } else {
                context.cellText(R.string.cell_pi_not_relaying, "Not relaying yet")
            }
        // attested is checked before needsAttestation, so an attested cell never shows "Linking…".
        val own =
            if (cell.attested) {
                context.cellText(R.string.cell_pi_attested, "Ownership attested")
            } else if (cell.needsAttestation) {
                context.cellText(R.string.cell_pi_linking, "Linking…")
            } else {
                context.cellText(R.string.cell_pi_not_attested, "Not attested")
            }
        // The hour count is both in the default text and passed as the format argument.
        val hours =
            context.cellText(
                R.string.cell_pi_hours_30,
                "${cell.uptimeHours.last30Days} h in 30 days",
                cell.uptimeHours.last30Days,
            )
        // A relaying, unattested cell that needs attestation with 12 hours reads "Relaying ·
        // Linking… · 12 h in 30 days".
        return listOf(relay, own, hours).joinToString(" · ")
    }

    /** Health warnings, already in words; empty = nothing to show. */
    fun warnings(
        cell: OwnerCell,
        context: android.content.Context? = null
    ): List<String> =
        listOfNotNull(
            if (cell.underVoltage) {
                // Warnings keep a fixed order of power, disk, then memory, and each appears only
                // when its flag is true.
                context.cellText(
                    R.string.cell_pi_warn_power,
                    "Low power. Use the official power supply.",
                )
            } else {
                null
            },
            if (cell.diskLow) {
                context.cellText(R.string.cell_pi_warn_disk, "The SD card is almost full.")
            } else {
                null
            },
            if (cell.memPressure) {
                context.cellText(R.string.cell_pi_warn_memory, "Memory is running low.")
            } else {
                null
            },
        )

    /** Whether the cell's hours count, and toward which program. */
    fun eligibilityLine(
        cell: OwnerCell,
        context: android.content.Context? = null,
        wallet: Boolean = true
    ): String =
        if (cell.eligible && wallet) {
            // Eligibility is tested before probation, so an eligible cell still in its first week
            // shows as counting; wallet only picks which program the hours count toward.
            context.cellText(R.string.cell_pi_counts_dust, "✓ Hours count toward fees covered")
        } else if (cell.eligible) {
            context.cellText(R.string.cell_pi_counts_badge, "✓ Hours count toward the Loft keeper badge")
        } else if (cell.probation) {
            context.cellText(R.string.cell_pi_first_week, "First week: counts after it")
        } else if (!cell.attested) {
            context.cellText(R.string.cell_pi_counts_once_attested, "Counts once ownership is attested")
        } else {
            context.cellText(R.string.cell_pi_not_counting, "Not counting yet")
        }

    /** The sponsorship status line, including whether the Treasury is set up yet. */
    fun sponsorshipStatus(
        s: OwnerSponsorship,
        context: android.content.Context? = null
    ): String =
        if (s.treasuryNotSetUp && s.eligible) {
            // An unset Treasury outranks eligibility, so eligible owners see the planned text with
            // the eligible note added rather than plain "Eligible".
            context.cellText(
                R.string.cell_pi_treasury_not_set_up_eligible,
                "Planned: not started for Loft keepers yet · you're eligible",
            )
        } else if (s.treasuryNotSetUp) {
            context.cellText(
                R.string.cell_pi_treasury_not_set_up,
                "Planned: not started for Loft keepers yet",
            )
        } else if (s.eligible) {
            context.cellText(R.string.cell_pi_eligible, "Eligible")
        } else {
            context.cellText(R.string.cell_pi_not_eligible, "Not eligible yet")
        }

    /** The eligible-hours line, with the 30-day cap when one is set. */
    fun sponsorshipHours(
        s: OwnerSponsorship,
        context: android.content.Context? = null
    ): String {
        // With no cap the uncapped line is used. With 150 hours and a cap of 120 the text reads
        // "150 eligible hours … (counted up to 120)", so the shown count is not clipped to the
        // cap.
        val cap = s.capHoursPer30Days
        return cap
            ?.let {
                context.cellText(
                    R.string.cell_pi_eligible_hours_cap,
                    "${s.last30DaysHours} eligible hours in the last 30 days (counted up to $it)",
                    s.last30DaysHours,
                    it,
                )
            }
            ?: context.cellText(
                R.string.cell_pi_eligible_hours,
                "${s.last30DaysHours} eligible hours in the last 30 days",
                s.last30DaysHours,
            )
    }

    /** The amount set aside for fees, or null when there is none. */
    fun sponsorshipAmount(
        s: OwnerSponsorship,
        context: android.content.Context? = null
    ): String? =
        s.meteredDust?.let {
            // stripTrailingZeros turns 1000 into 1E+3, and toPlainString writes it back as "1000",
            // so the amount never shows trailing zeros or scientific notation.
            val dust = java.math.BigDecimal.valueOf(it).stripTrailingZeros().toPlainString()
            context.cellText(
                R.string.cell_pi_metered,
                "Set aside for fees so far: $dust DUST (set by the Treasury)",
                dust,
            )
        }

    /** Why the Wi-Fi settings can't be used, in words, or null when they can. */
    fun wifiProblem(
        name: String,
        password: String,
        country: String,
        context: android.content.Context? = null
    ): String? {
        // Checks run in order and the first failure is returned. An empty password is allowed with
        // any name, and an empty name with an empty password passes every check.
        if (password.isNotEmpty() && name.isBlank()) {
            return context.cellText(R.string.cell_pi_wifi_err_name, "Add the Wi-Fi name, or leave the password empty.")
        }
        // A password must be 8 to 63 characters, or exactly 64 hex digits, the raw-key form in
        // WPA.
        if (password.isNotEmpty() && password.length !in 8..63 && !password.matches(Regex("^[0-9a-fA-F]{64}$"))
        ) {
            return context.cellText(R.string.cell_pi_wifi_err_password, "A Wi-Fi password has 8 to 63 characters.")
        }
        // The 32 limit is counted in UTF-8 bytes, not characters: "Café" is 4 characters but 5
        // bytes.
        val ssidLen = name.toByteArray(Charsets.UTF_8).size
        if (ssidLen > 32) {
            return context.cellText(R.string.cell_pi_wifi_err_name_long, "A Wi-Fi name is at most 32 bytes.")
        }
        // The country is only required when a name is set, and only its length is checked, not
        // whether it holds letters.
        if (name.isNotBlank() && country.length != 2) {
            return context.cellText(
                R.string.cell_pi_wifi_err_country,
                "Add the two-letter country code, needed for Wi-Fi channels.",
            )
        }
        // Null means the settings passed every check.
        return null
    }
}
