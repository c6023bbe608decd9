/*
 * True only when the app is locked and a call is live.
 */
package com.renvotro.midnightmessenger.privacy

/**
 * Decides whether a live call surface may draw over the app lock.
 */
object CallOverLock {
    fun shows(appLocked: Boolean, callLive: Boolean): Boolean = appLocked && callLive
}
