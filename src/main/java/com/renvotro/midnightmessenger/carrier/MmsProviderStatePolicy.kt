/*
 * Permits only OUTBOX to SENT or FAILED and FAILED back to OUTBOX; any other move is refused.
 */
package com.renvotro.midnightmessenger.carrier

object MmsProviderStatePolicy {
    private val allowed = mapOf(
        MmsProviderBox.OUTBOX to setOf(MmsProviderBox.SENT, MmsProviderBox.FAILED),
        MmsProviderBox.FAILED to setOf(MmsProviderBox.OUTBOX)
    )

    fun canMove(from: MmsProviderBox, to: MmsProviderBox): Boolean = allowed[from].orEmpty().contains(to)
}
