/*
 * Two separate mutexes make scans wait for each other and changes wait for each other, but a scan
 * and a change can run at once.
 */
package com.renvotro.midnightmessenger.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MessageLifecycleWorkGate {
    private val scans = Mutex()
    private val mutations = Mutex()

    suspend fun <T> scan(block: suspend () -> T): T {
        scans.withLock { return block() }
    }
    suspend fun <T> change(block: suspend () -> T): T {
        mutations.withLock { return block() }
    }
}
