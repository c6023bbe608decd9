/*
 * Queries the picked contact Uri on the IO dispatcher for its phone number and display name, read
 * as columns 0 and 1. It returns null when the resolver gives no cursor or the cursor has no first
 * row, and a null number becomes an empty string.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun readPickedContact(uri: Uri, context: Context): Pair<String, String>? =
    withContext(Dispatchers.IO) {
      // Any scheme other than content throws IllegalStateException here; loadPickedContact's
      // runCatching turns that into the no-number error.
      check(uri.scheme == "content")
      context.contentResolver
          .query(
              uri,
              arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME),
              null,
              null,
              null,
          )
          ?.use { c ->
            if (!c.moveToFirst()) null else c.getString(0).orEmpty() to c.getString(1)
          }
    }
