/*
 * Declares suspend lookups, one for each DiscoveryMethod, plus cache deletion, and each returns a
 * Result instead of throwing.
 */
package com.renvotro.midnightmessenger.discovery

interface PrivateContactDiscovery {
    suspend fun findExactUsername(username: String): Result<DiscoveryMatch>
    /**
     * Numbers arrive as mutable CharArray, which lets implementations such as
     * DiscoveryNotConnected wipe them after use.
     */
    suspend fun findPhoneNumber(e164Number: CharArray): Result<DiscoveryMatch>
    suspend fun resolveQrPayload(payload: ByteArray): Result<DiscoveryMatch>
    suspend fun privatelyMatchAddressBook(
        e164Numbers: List<CharArray>,
    ): Result<List<DiscoveryMatch>>
    suspend fun deleteAddressBookMatchCache(): Result<Unit>
}
