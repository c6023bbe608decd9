package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

/**
 * The web link that opens a chat with me (`/u/<username>`, which [WebLinks] routes back to a
 * [WebLinks.Target.User]); null until chats are set up with a username.
 */
@Composable
fun rememberShareMyLinkText(): String? {
    val state by SignalMessaging.state.collectAsState()
    return remember(state) { SignalMessaging.myUsername()?.let { "${WebLinks.SITE}/u/$it" } }
}

/** Opens the share sheet for [url], titled [label]. */
fun shareMyLink(context: Context, url: String, label: String) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, url)
    context.startActivity(Intent.createChooser(send, label).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
