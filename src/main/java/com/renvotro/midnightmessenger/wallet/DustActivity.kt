/*
 * One dust event, with the amount kept as text rather than a number.
 */
package com.renvotro.midnightmessenger.wallet

import java.time.Instant

data class DustActivity(
    val id: String,
    val type: DustActivityType,
    val label: String,
    val dustAmount: String,
    val occurredAt: Instant,
)
