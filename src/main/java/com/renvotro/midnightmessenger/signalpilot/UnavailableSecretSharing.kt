package com.renvotro.midnightmessenger.signalpilot

/**
 * A [SecretSharing] with no scheme behind it: every split or combine fails with
 * [SecretSharingUnavailableException].
 */
object UnavailableSecretSharing : SecretSharing {

    /**
     * Every call below throws, whatever its arguments.
     */
    override val schemeId: String = "none"
    override val schemeVersion: Int = 0

    override fun split(secret: ByteArray, threshold: Int, count: Int): List<SecretShare> =
        throw SecretSharingUnavailableException()

    override fun combine(shares: List<SecretShare>): ByteArray =
        throw SecretSharingUnavailableException()
}
