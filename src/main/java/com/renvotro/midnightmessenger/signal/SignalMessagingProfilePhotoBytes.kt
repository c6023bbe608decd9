package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ProfilePhotoRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch a profile photo published by another account. Null if there is no
 * account or the photo can't be fetched.
 */
internal suspend fun profilePhotoBytes(ref: ProfilePhotoRef): ByteArray? = withContext(Dispatchers.IO) {
    // A missing account and a failed fetch both return null, so callers cannot tell them apart.
    runCatching { SignalMessaging.account?.profilePhotoBytes(ref) }.getOrNull()
}
