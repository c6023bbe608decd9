/*
 * Snapshot of one conversation's send progress, outcome, ownership sequence and refusal reason.
 */
package com.renvotro.midnightmessenger.carrier

data class SmsSendState(
    val busy: Boolean = false,
    val feedback: SmsSendFeedback? = null,
    val sequence: Long = 0L,
    val problem: SmsSendProblem? = null,
)
