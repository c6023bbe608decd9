/*
 * Turns a contact's thumbnail from ContactThumbnails into a Compose ImageBitmap.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.renvotro.midnightmessenger.contacts.ContactThumbnails
import com.renvotro.midnightmessenger.contacts.PhoneContact

internal fun readContactPhoto(
    context: Context,
    contact: PhoneContact,
): ImageBitmap? = runCatching {
    // Any exception while reading or converting gives null, the same result as having no
    // thumbnail.
    ContactThumbnails.read(context, contact)?.asImageBitmap()
}.getOrNull()
