/*
 * Implements PrivateContactDiscovery so that every lookup fails with an IllegalStateException.
 * Each caller-supplied number or payload buffer is still zeroed in a finally block.
 */
package com.renvotro.midnightmessenger.discovery

class DiscoveryNotConnected : PrivateContactDiscovery {
    /**
     * Builds a new exception on every call, so failures never share one instance.
     */
    private fun unavailable() = IllegalStateException("Private discovery service not connected")

    override suspend fun findExactUsername(username: String): Result<DiscoveryMatch> =
        Result.failure(unavailable())

    /**
     * The finally block clears the array after the failure is produced, so callers see it zeroed
     * and must not reuse it.
     */
    override suspend fun findPhoneNumber(e164Number: CharArray): Result<DiscoveryMatch> = try {
        Result.failure(unavailable())
    } finally {
        e164Number.fill('\u0000')
    }

    override suspend fun resolveQrPayload(payload: ByteArray): Result<DiscoveryMatch> = try {
        Result.failure(unavailable())
    } finally {
        payload.fill(0)
    }

    override suspend fun privatelyMatchAddressBook(
        e164Numbers: List<CharArray>,
    ): Result<List<DiscoveryMatch>> = try {
        Result.failure(unavailable())
    } finally {
        // Zeroes every number array, but the list itself is left unchanged.
        for (number in e164Numbers) number.fill('\u0000')
    }

    /**
     * Reports success without doing anything, unlike the four lookups.
     */
    override suspend fun deleteAddressBookMatchCache(): Result<Unit> =
        Result.success(Unit)
}
