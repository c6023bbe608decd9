package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ProfilePhotoRef
import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/** Uploads each new photo as a JPEG, preserving list order. */
internal fun uploadProfilePhotos(newPhotos: List<ByteArray>, account: SignalAccount): List<ProfilePhotoRef> =
    newPhotos.map { account.uploadProfilePhoto(it, "image/jpeg") }
