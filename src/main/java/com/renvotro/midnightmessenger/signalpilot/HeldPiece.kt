package com.renvotro.midnightmessenger.signalpilot

/**
 * A secret share we hold for another account as one of its guardians. [ownerIdentity] is the
 * identity of the account that handed it to us.
 */
class HeldPiece(
    val owner: String,
    val ownerIdentity: String,
    val setId: String,
    val scheme: String,
    val schemeVersion: Int,
    val index: Int,
    val threshold: Int,
    val count: Int,
    /** The raw share bytes; sealed at rest by [GuardianStore]. */
    val share: ByteArray,
    val receivedAt: Long,
)
