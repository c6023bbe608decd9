/*
 * Shows a card inviting the user to make the app the default texting app, unless it was dismissed
 * earlier. Whether it was dismissed is read once from DefaultTextingPromptPrefs into remembered
 * Compose state. "Not now" saves the flag and hides the card at once. "Make default" only calls
 * the caller's onRequest and does not hide the card, so hiding it after a successful request is up
 * to the caller or a later recomposition.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Invites the user to make this app the default texting app. Android's
 * default-SMS prompt is one system tap. Hidden for good once dismissed.
 */
@Composable
fun DefaultTextingPrompt(onRequest: () -> Unit) {
    val context = LocalContext.current
    // The saved flag is read only on first composition, because remember keeps the initial value.
    // A dismissal saved elsewhere is not seen here until this composable leaves composition and is
    // created again.
    var dismissed by remember { mutableStateOf(DefaultTextingPromptPrefs.dismissed(context)) }
    // Returning early here means the composable draws nothing at all, not even the outer padding.
    if (dismissed) return

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = midnightShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Sms,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "Make CarrierMSG your default texting app",
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                "Keep your SMS and MMS here too, each clearly labelled. Shield " +
                    "chats stay end-to-end encrypted; carrier texts are not. " +
                    "Android asks you to confirm.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.bodySmall,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Both steps are needed. The saved flag keeps the card hidden in later sessions.
                // Setting the local state triggers recomposition now, because the remembered value
                // would not read the preferences again.
                TextButton({
                    DefaultTextingPromptPrefs.dismiss(context)
                    dismissed = true
                }) { Text("Not now") }
                // onRequest is passed straight through, so this button neither saves the flag nor
                // changes local state.
                TextButton(onRequest) { Text("Make default") }
            }
        }
    }
}
