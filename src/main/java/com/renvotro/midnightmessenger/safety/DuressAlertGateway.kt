/*
 * Contract to alert every trusted contact, with a separate SMS fallback step.
 */
package com.renvotro.midnightmessenger.safety

interface DuressAlertGateway {
    suspend fun alertAllTrustedContacts(): Result<Unit>
    suspend fun sendFallbackSmsOnlyAfterPrivateDeliveryFails(): Result<Unit>
}
