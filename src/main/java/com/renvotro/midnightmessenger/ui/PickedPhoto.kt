/*
 * Reads a picked photo's bytes through contact sync, turning any thrown failure into null.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.net.Uri
import com.renvotro.midnightmessenger.contacts.PhoneContactSync

/**
 * Passes the application context; any exception yields null instead of propagating to the caller.
 */
internal fun loadPickedPhoto(context: Context, uri: Uri): ByteArray? =
    runCatching { PhoneContactSync.pickedPhoto(context.applicationContext, uri) }.getOrNull()
