/*
 * Holds an outgoing MMS draft: recipients, optional subject and text, attachment ids and the SIM
 * subscription id.
 */
package com.renvotro.midnightmessenger.carrier

data class MmsDraft(
    val conversationId: String,
    val recipients: List<String>,
    val subject: String?,
    val text: String?,
    val attachmentIds: List<String>,
    val subscriptionId: Int,
)
