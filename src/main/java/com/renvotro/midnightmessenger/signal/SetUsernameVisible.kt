package com.renvotro.midnightmessenger.signal

// True when setShowUsername went through without throwing.
private fun setUsernameVisible(groupId: String, want: Boolean): Boolean =
    runCatching { SignalMessaging.setShowUsername(groupId, want) }.isSuccess
