package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

import kotlinx.coroutines.launch

/** Card shown while private chats are off; tapping it turns them on. */
@Composable
private fun PrivateChatsOffCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The enable call is handed to the disclosure gate as its callback instead of running directly
    // on tap.
    val disclosure = rememberDisclosureGate(context) {
        // Launched in the remembered scope, so the suspend call is cancelled if the card leaves
        // composition.
        scope.launch { SignalMessaging.setEnabled(context, true) }
    }
    // The whole card is the tap target, and taps go to disclosure.attempt rather than straight to
    // setEnabled.
    OutlinedCard(modifier = Modifier.fillMaxWidth(), onClick = disclosure.attempt) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(stringResource(R.string.chats_off_title), style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.chats_off_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
