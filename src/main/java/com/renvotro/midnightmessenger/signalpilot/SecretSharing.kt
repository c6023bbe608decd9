package com.renvotro.midnightmessenger.signalpilot

/** A secret-sharing backend behind one pure interface. */
interface SecretSharing {
    /** A stable short id for this scheme. */
    val schemeId: String

    /** A version of the scheme implementation. */
    val schemeVersion: Int

    /** Split [secret] into [count] shares, any [threshold] of which recombine it. */
    fun split(secret: ByteArray, threshold: Int, count: Int): List<SecretShare>

    /** Recombine shares back to the secret, or null if they can't be combined. */
    fun combine(shares: List<SecretShare>): ByteArray?
}
