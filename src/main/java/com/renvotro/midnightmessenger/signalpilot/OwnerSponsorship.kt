/*
 * Carries sponsorship eligibility, usage hours, optional caps and metering, plus a raw status.
 */
package com.renvotro.midnightmessenger.signalpilot

class OwnerSponsorship(
    val basis: String,
    val eligible: Boolean,
    val last30DaysHours: Int,
    val capHoursPer30Days: Int?,
    val meteredDust: Double?,
    /** Raw status string; see [treasuryNotSetUp]. */
    val status: String,
) {
    /**
     * Exact case-sensitive match; every other status reads as false.
     */
    val treasuryNotSetUp: Boolean get() = status == "treasury_not_set_up"
}
