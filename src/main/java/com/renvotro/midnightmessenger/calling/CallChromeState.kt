package com.renvotro.midnightmessenger.calling

/**
 * The user's choice of call corner, held for the life of the process.
 */
object CallChromeState {

    /**
     * Volatile, so a corner set on one thread is seen by the next read on another.
     */
    @Volatile
    var corner: CallChrome.Corner = CallChrome.START
}
