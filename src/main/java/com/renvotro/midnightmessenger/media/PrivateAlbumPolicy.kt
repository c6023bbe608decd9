/*
 * Settings for a private album: one media policy plus approval, proof, verification and
 * screen-capture flags.
 */
package com.renvotro.midnightmessenger.media

data class PrivateAlbumPolicy(
    val mediaPolicy: SelectiveMediaPolicy,
    val mutualApprovalRequired: Boolean = true,
    val privateAdultProofRequired: Boolean = false,
    val photoVerificationRequired: Boolean = false,
    val blockScreenCapture: Boolean = true,
)
