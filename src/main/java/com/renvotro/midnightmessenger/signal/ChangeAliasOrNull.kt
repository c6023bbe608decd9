package com.renvotro.midnightmessenger.signal

// null when changing the alias throws; the caller flags that as a failure.
internal fun changeAliasOrNull(groupId: String): String? =
    runCatching { SignalMessaging.changeAlias(groupId) }.getOrNull()
