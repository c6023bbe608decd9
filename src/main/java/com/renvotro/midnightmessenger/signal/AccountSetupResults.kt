package com.renvotro.midnightmessenger.signal

/**
 * The number of communities joined during account setup, kept for the process lifetime.
 */
object AccountSetupResults {
    /**
     * Volatile makes a write visible to reads on other threads.
     */
    @Volatile
    var joined: Int = 0
}
