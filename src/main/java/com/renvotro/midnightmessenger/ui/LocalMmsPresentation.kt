/*
 * Maps one conversation's received incoming MMS rows to their attachment id lists, keyed by
 * "received-mms:" plus the transaction id.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.data.DisplayMmsTransaction

internal object LocalMmsPresentation { fun references(conversation: String, rows: List<DisplayMmsTransaction>, available: Set<String>): Map<String, List<String>> =
    rows.filter { it.conversationId == conversation && it.direction == "PLATFORM_INCOMING" && it.state == "RECEIVED" }.mapNotNull { transaction ->
        val ids = transaction.attachmentIds
        // Drops a row with no ids, more than ten ids, duplicate ids or any id missing from
        // available.
        if (ids.isNotEmpty() && ids.size <= 10 && ids.distinct().size == ids.size && ids.all(available::contains))
            "received-mms:${transaction.id}" to ids.toList()
        else null
    }.toMap() }
