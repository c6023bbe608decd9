/*
 * Wraps WatchTogether.join as a no-argument callback for event handlers.
 */
package com.renvotro.midnightmessenger.signal

private class JoinAction(private val watch: WatchTogether) : () -> Unit {
    override fun invoke() {
        watch.join()
    }
}
