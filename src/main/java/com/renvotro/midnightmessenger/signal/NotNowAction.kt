/*
 * Wraps WatchTogether.notNow as a no-argument callback for event handlers.
 */
package com.renvotro.midnightmessenger.signal

private class NotNowAction(private val watch: WatchTogether) : () -> Unit {
    override fun invoke() {
        watch.notNow()
    }
}
