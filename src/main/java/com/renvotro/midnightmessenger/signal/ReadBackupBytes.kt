package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri

/** Read a picked file with a hard size cap (64 MiB); null if it can't be opened or read. */
internal fun readBackupBytes(context: Context, uri: Uri): ByteArray? =
    runCatching {
        // A null stream or any thrown exception both end as null.
        context.contentResolver.openInputStream(uri)?.use { BackupPlaces.readBounded(it, 67108864L) }
    }.getOrNull()
