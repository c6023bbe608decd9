package com.renvotro.midnightmessenger.signal

import android.content.Context

/** Run the profile share on the signed-in account under the account lock. */
internal suspend fun setBasicsOnly(app: Context?) {
	// A null app throws NullPointerException before the lock is taken.
	SignalMessaging.locked(app!!, false) { it.shareProfile() }
}
