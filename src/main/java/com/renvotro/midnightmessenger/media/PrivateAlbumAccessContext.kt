/*
 * Carries the proof context plus approval and verification flags for album access checks.
 */
package com.renvotro.midnightmessenger.media

data class PrivateAlbumAccessContext(
    val proofContext: MediaAccessContext,
    val mutuallyApproved: Boolean,
    val privateAdultProofCurrent: Boolean,
    val photoVerificationCurrent: Boolean,
)
