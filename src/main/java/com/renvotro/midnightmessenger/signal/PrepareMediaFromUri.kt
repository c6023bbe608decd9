package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri

/** Prepares the media behind [uri]; called on the IO dispatcher. */
internal fun PrepareMediaFromUri(context: Context, uri: Uri): PreparedMedia = SignalMediaPrep.prepare(context, uri)
