/*
 * Lists the transport filter chips with their labels and channels; ArchiveBatchItem also looks up
 * an entry by channel to label each row.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.model.ChannelSecurity

/** Transport chips: [channel] null = no exact channel filter (All). */
enum class InboxTransport(val label: String, val channel: ChannelSecurity? = null) {
    ALL("All types"),
    PRIVATE("Private", ChannelSecurity.PRIVATE_E2EE),
    SMS("SMS", ChannelSecurity.CARRIER_SMS),
    MMS("MMS", ChannelSecurity.CARRIER_MMS),
    GROUP("Group Text", ChannelSecurity.CARRIER_GROUP_MMS),
    RCS("RCS", ChannelSecurity.RCS_PENDING),
}
