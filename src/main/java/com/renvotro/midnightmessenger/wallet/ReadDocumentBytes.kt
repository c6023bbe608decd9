package com.renvotro.midnightmessenger.wallet

import android.net.Uri

// Reads one byte past the size limit so that oversized files can be told apart.
internal fun readDocumentBytes(activity: MidnightWalletRecoveryActivity, uri: Uri): ByteArray? = runCatching {
    // A null stream from the resolver throws here, which turns into a null result.
    activity.contentResolver.openInputStream(uri)!!.use { input ->
        activity.run { input.readNBytesBounded((16 * 1024) + 1) }
    }
}.getOrNull()
