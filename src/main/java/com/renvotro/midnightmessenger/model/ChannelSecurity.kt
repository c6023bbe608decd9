/*
 * Kinds of channel a conversation can travel over, from private end-to-end to carrier.
 */
package com.renvotro.midnightmessenger.model

enum class ChannelSecurity {
    PRIVATE_E2EE,
    CARRIER_SMS,
    CARRIER_MMS,
    CARRIER_GROUP_MMS,
    RCS_PENDING,
}
