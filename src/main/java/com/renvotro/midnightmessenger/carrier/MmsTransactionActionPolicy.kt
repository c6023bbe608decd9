/*
 * Decides which user actions a transaction state allows: cancel in any of five in-flight states,
 * retry only after a permanent failure, and neither for any other state.
 */
package com.renvotro.midnightmessenger.carrier

object MmsTransactionActionPolicy {
    private val cancellableStates = setOf(
        MmsTransactionState.STAGED,
        MmsTransactionState.WAITING_FOR_NETWORK,
        MmsTransactionState.ENCODING,
        MmsTransactionState.SENDING,
        MmsTransactionState.RETRY_SCHEDULED,
    )

    fun canCancel(state: MmsTransactionState): Boolean = state in cancellableStates

    fun canRetry(state: MmsTransactionState): Boolean =
        state == MmsTransactionState.FAILED_PERMANENTLY
}
