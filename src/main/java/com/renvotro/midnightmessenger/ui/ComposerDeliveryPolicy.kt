/*
 * Maps a channel's security, participant count and attachment count to a ComposerDelivery,
 * choosing plain text or MMS plus the label and unavailability reason shown.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.model.ChannelSecurity

/** Keeps displayed channel capability tied to what the composer can actually send. */
internal object ComposerDeliveryPolicy {
  fun resolve(
    security: ChannelSecurity,
    participants: Int,
    attachmentCount: Int,
  ): ComposerDelivery {
    // Zero participants or a negative attachment count throws IllegalArgumentException.
    require(participants >= 1)
    require(attachmentCount >= 0)
    val carrier = security in setOf(
      ChannelSecurity.CARRIER_SMS,
      ChannelSecurity.CARRIER_MMS,
      ChannelSecurity.CARRIER_GROUP_MMS,
    )
    // A carrier group MMS channel counts as a group even with one participant.
    val group = participants > 1 || security == ChannelSecurity.CARRIER_GROUP_MMS
    // Example: carrier SMS, one participant, two attachments needs MMS, so canSendText is false.
    val needsMms = carrier && (attachmentCount > 0 || group)
    val canSendText = carrier && !needsMms
    // Branch order matters: RCS_PENDING is checked before the non-carrier case, and group before
    // plain MMS.
    val label = when {
      security == ChannelSecurity.RCS_PENDING -> "RCS · Unavailable"
      !carrier -> "Messaging · Unavailable"
      group -> "Group Text (MMS) · Not end-to-end encrypted"
      needsMms -> "MMS · Not end-to-end encrypted"
      else -> "SMS · Not end-to-end encrypted"
    }
    val unavailable = when {
      security == ChannelSecurity.RCS_PENDING -> "RCS isn't connected in this build."
      !carrier -> "Messaging isn't connected in this build."
      group -> "Group sending isn't connected in this build."
      else -> null
    }
    return ComposerDelivery(carrier, needsMms, canSendText, label, unavailable)
  }
}
