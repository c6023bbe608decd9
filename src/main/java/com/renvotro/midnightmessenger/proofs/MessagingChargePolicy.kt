/*
 * Messaging is free: no per-message charge and a zero dust cost.
 */
package com.renvotro.midnightmessenger.proofs

import com.renvotro.midnightmessenger.wallet.DustMicros

object MessagingChargePolicy {
    fun mayChargePerMessage(): Boolean = false
    fun dustCostForMessage(): DustMicros = DustMicros(0L)
}
