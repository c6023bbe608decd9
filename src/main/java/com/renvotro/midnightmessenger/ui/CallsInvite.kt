package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.content.Intent

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.contacts.ContactBook
import com.renvotro.midnightmessenger.signal.SignalMessaging

/**
 * Builds and shares the invite text; when the user's own name is known and valid it is
 * included in the text.
 */
object CallsInvite {

  fun text(context: Context, username: String?): String = when {
    // A username that fails ContactBook.validUsername falls back to the unnamed text, the same as
    // a null one.
    username != null && ContactBook.validUsername(username) ->
      context.getString(R.string.soc_calls_invite_text_named, username, "https://invite.example")
    else ->
      context.getString(R.string.soc_calls_invite_text, "https://invite.example")
  }

  /**
   * Opens the share chooser; a failed launch is ignored rather than crashing.
   */
  fun share(context: Context) {
    val intent = Intent(Intent.ACTION_SEND)
      .setType("text/plain")
      .putExtra(Intent.EXTRA_TEXT, text(context, SignalMessaging.myUsername()))
    runCatching {
      // NEW_TASK lets this start from a non-Activity context, where startActivity would otherwise
      // throw.
      context.startActivity(
        Intent.createChooser(intent, context.getString(R.string.soc_calls_invite_chooser))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    }
  }
}
