/*
 * Holds the permitted MMS transaction state changes as a map from each state to its allowed next
 * states. Only STAGED, WAITING_FOR_NETWORK, ENCODING, SENDING, RETRY_SCHEDULED and SENT appear as
 * keys, so DOWNLOADING, DELIVERED, RECEIVED, FAILED_PERMANENTLY and CANCELLED allow no move at
 * all.
 */
package com.renvotro.midnightmessenger.carrier

object MmsTransactionTransitionPolicy {
    private val allowed = mapOf(
        MmsTransactionState.STAGED to setOf(
            MmsTransactionState.WAITING_FOR_NETWORK,
            MmsTransactionState.ENCODING,
            MmsTransactionState.CANCELLED,
        ),
        MmsTransactionState.WAITING_FOR_NETWORK to setOf(
            MmsTransactionState.ENCODING,
            MmsTransactionState.RETRY_SCHEDULED,
            MmsTransactionState.CANCELLED,
        ),
        MmsTransactionState.ENCODING to setOf(
            MmsTransactionState.SENDING,
            MmsTransactionState.RETRY_SCHEDULED,
            MmsTransactionState.CANCELLED,
        ),
        MmsTransactionState.SENDING to setOf(
            MmsTransactionState.SENT,
            MmsTransactionState.RETRY_SCHEDULED,
            MmsTransactionState.FAILED_PERMANENTLY,
            MmsTransactionState.CANCELLED,
        ),
        MmsTransactionState.RETRY_SCHEDULED to setOf(
            MmsTransactionState.STAGED,
            MmsTransactionState.CANCELLED,
            MmsTransactionState.FAILED_PERMANENTLY,
        ),
        MmsTransactionState.SENT to setOf(MmsTransactionState.DELIVERED),
    )

    /**
     * A missing key yields an empty set, so CANCELLED to STAGED is false, while RETRY_SCHEDULED to
     * STAGED is true and restarts the pipeline.
     */
    fun canTransition(from: MmsTransactionState, to: MmsTransactionState): Boolean =
        to in allowed[from].orEmpty()
}
