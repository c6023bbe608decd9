/*
 * Holds one resolved send capability; MMS sending needs a carrier channel, an MMS need and no
 * unavailable reason.
 */
package com.renvotro.midnightmessenger.ui

internal data class ComposerDelivery(
  val carrier: Boolean,
  val needsMms: Boolean,
  val canSendText: Boolean,
  val label: String,
  val unavailableReason: String?,
) {
  val canSendMms get() = carrier && needsMms && unavailableReason == null
}
