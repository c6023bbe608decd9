package com.renvotro.midnightmessenger.carrier

import com.renvotro.midnightmessenger.data.ConversationImport
import com.renvotro.midnightmessenger.model.ChannelSecurity

/**
 * Turns a carrier thread into the inbox row it imports as, under the id "carrier:<threadId>"
 * that the history, send and read paths use.
 */
object CarrierConversationMapper {
    fun map(record: CarrierThreadRecord): ConversationImport {
        val address = record.recipients.joinToString(", ")
        val group = record.recipients.size > 1
        return ConversationImport(
            id = "carrier:${record.threadId}",
            // Without a contact name the addresses stand in.
            displayName = record.displayName?.takeIf(String::isNotBlank) ?: address,
            address = address,
            preview = record.snippet,
            updatedAtMillis = record.updatedAtMillis,
            unreadCount = record.unreadCount,
            security = when {
                group -> ChannelSecurity.CARRIER_GROUP_MMS
                record.containsMedia -> ChannelSecurity.CARRIER_MMS
                else -> ChannelSecurity.CARRIER_SMS
            },
            participantCount = record.recipients.size,
            carrierThreadId = record.threadId,
        )
    }
}
