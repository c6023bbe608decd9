package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.R

// Read the contact picked on this Uri and drop the number into the query box;
// nothing there (or a failed read) → the error hint.
suspend fun loadPickedContact(
    uri: Uri,
    context: Context,
    query: MutableState<String>,
    pickedName: MutableState<String?>,
    error: MutableState<String?>,
) {
  // Any thrown error, including the scheme check, is treated like no contact.
  val picked = runCatching { readPickedContact(uri, context) }.getOrNull()
  if (picked == null) {
    error.value = context.getString(R.string.chat_start_contact_no_number)
  } else {
    // An empty number still fills the query and clears the error.
    query.value = picked.first
    pickedName.value = picked.second
    error.value = null
  }
}
