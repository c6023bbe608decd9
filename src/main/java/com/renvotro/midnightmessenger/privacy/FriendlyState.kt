/*
 * User-facing title, explanation and optional action; the blocking flag defaults to false.
 */
package com.renvotro.midnightmessenger.privacy

data class FriendlyState(
    val title: String,
    val explanation: String,
    val primaryAction: String?,
    val blocksOrdinaryCarrierMessaging: Boolean = false
)
