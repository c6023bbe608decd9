package com.renvotro.midnightmessenger.messaging

/**
 * Whether a channel can honour a retention setting.
 */
enum class RetentionChannelDecision {
    /**
     * AVAILABLE means the channel can honour the setting; each other value names why not.
     */
    AVAILABLE,
    CARRIER_CANNOT_RECALL,
    SERVICE_NOT_CONNECTED,
}
