/*
 * Bundles optional chat media with message, call (video flag) and block callbacks.
 */
package com.renvotro.midnightmessenger.signal

class PeerProfileChat(
    val media: ChatMediaContext?,
    val onMessage: () -> Unit,
    val onCall: (video: Boolean) -> Unit,
    val onBlocked: () -> Unit,
)
