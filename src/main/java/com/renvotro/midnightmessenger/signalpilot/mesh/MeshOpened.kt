package com.renvotro.midnightmessenger.signalpilot.mesh

/**
 * What the account made of an envelope the mesh delivered to this phone: the opened message's
 * send time (null when unknown), the send times of our own messages it acknowledges as a
 * delivery receipt, and the vaccine secret the sender put in it (null when none), which lets the
 * node tell other phones to drop their copies.
 */
class MeshOpened(
    val sentAt: Long?,
    val receiptsFor: List<Long>,
    val vaccineSecret: ByteArray?,
)
