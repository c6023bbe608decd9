/*
 * Contract for the three carrier send paths, one for each CarrierRoute, each returning a String or
 * a failure.
 */
package com.renvotro.midnightmessenger.carrier

interface CarrierMessagingEngine {
    suspend fun sendSms(request: CarrierSendRequest): Result<String>
    suspend fun sendMms(request: CarrierSendRequest): Result<String>
    suspend fun sendGroupMms(request: CarrierSendRequest): Result<String>
}
