/*
 * Sets weekly report timing and delivery; by default it is Monday at local hour 8, both in-app and
 * by email.
 */
package com.renvotro.midnightmessenger.admin

data class FounderReportSchedule(
    val weeklyDay: String = "Monday",
    val localHour: Int = 8,
    val inAppDelivery: Boolean = true,
    val emailDelivery: Boolean = true,
)
