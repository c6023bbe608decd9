package com.renvotro.midnightmessenger.carrier

/** Where the carrier's conversation threads are read from. */
interface CarrierConversationSource {
    suspend fun readThreads(): Result<List<CarrierThreadRecord>>
}
