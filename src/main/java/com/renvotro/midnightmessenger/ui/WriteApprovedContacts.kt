/*
 * Writes the approved export's bytes to a content URI, replacing what was there.
 */
package com.renvotro.midnightmessenger.ui

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import com.renvotro.midnightmessenger.contacts.ContactExportReview

internal fun writeApprovedContacts(
    context: Context,
    uri: Uri,
    approved: ContactExportReview,
) {
    // Both checks throw IllegalStateException before anything is opened, and exportContacts
    // reports that as a failed export.
    check(context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
    check(uri.scheme == ContentResolver.SCHEME_CONTENT)
    val bytes = approved.bytes()
    try {
        // Mode "wt" truncates the target before writing. A null stream from the resolver throws
        // instead of writing nothing.
        requireNotNull(context.contentResolver.openOutputStream(uri, "wt")).use { stream ->
            stream.write(bytes)
        }
    } finally {
        // Zeroes the byte array whether or not the write succeeded.
        bytes.fill(0)
    }
}
