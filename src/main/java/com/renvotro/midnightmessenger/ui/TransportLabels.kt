package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.model.ChannelSecurity

/**
 * Maps persisted facts to the transport label shown for a message.
 *
 *  - A [ChannelSecurity]: PRIVATE_E2EE is Shield, CARRIER_SMS is SMS, and the
 *    carrier MMS kinds are MMS. RCS_PENDING has no label.
 *  - A carrier message is MMS when it has MMS content or its id carries an
 *    MMS prefix; otherwise it is SMS.
 */
object TransportLabels {

    /**
     * Written without an else, so adding a ChannelSecurity value stops compilation until it is
     * mapped here.
     */
    fun forChannel(security: ChannelSecurity): TransportLabel? = when (security) {
        ChannelSecurity.PRIVATE_E2EE -> TransportLabel.SHIELD
        ChannelSecurity.CARRIER_SMS -> TransportLabel.SMS
        ChannelSecurity.CARRIER_MMS,
        ChannelSecurity.CARRIER_GROUP_MMS,
            -> TransportLabel.MMS
        // null means no transport label is shown.
        ChannelSecurity.RCS_PENDING -> null
    }

    fun forCarrierMessage(messageId: String, hasMms: Boolean): TransportLabel = when {
        // hasMms wins on its own. The prefix match is case-sensitive, and any other id, including
        // an empty one, falls to SMS.
        hasMms || messageId.startsWith("carrier-mms:")
            || messageId.startsWith("received-mms:")
            || messageId.startsWith("local-mms:") -> TransportLabel.MMS
        else -> TransportLabel.SMS
    }
}
