/*
 * Shows a tappable card while private chats are off and routes each tap through a one-time
 * disclosure dialog before turning them on. The card's click calls the gate's attempt. If
 * acceptance is already stored in the gate's own shared preferences, the gate runs the enable
 * action at once. Otherwise it opens the dialog, whose confirm button stores acceptance and then
 * runs the action. The enable call is launched in the card's composition scope.
 */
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
import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/** Card shown while private chats are off; tapping it turns them on. */
@Composable
internal fun PrivateChatsOffCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The action only launches work; this scope belongs to the composition, so a call still
    // running when the card leaves composition is cancelled with it.
    val disclosure = rememberDisclosureGate(context) {
        scope.launch { SignalMessaging.setEnabled(context, true) }
    }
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

/** A one-time notice before private chats go on: [attempt] runs the action once the notice was accepted. */
internal class DisclosureGate(val attempt: () -> Unit)

/**
 * The first [DisclosureGate.attempt] shows what turning private chats on means (an account on the
 * relay, messages sealed on this phone); accepting it is remembered and runs [onAccept]. Later
 * attempts run [onAccept] straight away.
 */
@Composable
internal fun rememberDisclosureGate(context: Context, onAccept: () -> Unit): DisclosureGate {
    /**
     * Acceptance lives under the key "accepted" in this private preference file; changing either
     * name makes the notice appear again for everyone.
     */
    val prefs = remember(context) { context.getSharedPreferences("private_chats_disclosure_v1", Context.MODE_PRIVATE) }
    /**
     * Plain remember rather than a saveable state, so an open dialog is closed after activity
     * recreation.
     */
    var asking by remember { mutableStateOf(false) }
    /**
     * The gate is remembered once per prefs, so it reads onAccept through this holder to run the
     * caller's latest lambda.
     */
    val accept by rememberUpdatedState(onAccept)
    if (asking) {
        // Dismissing or cancelling stores nothing, so the next attempt asks again; confirming
        // saves the flag before running the action.
        AlertDialog(
            onDismissRequest = { asking = false },
            title = { Text(stringResource(R.string.sigb_chats_disclosure_title)) },
            text = { Text(stringResource(R.string.sigb_chats_disclosure_body)) },
            confirmButton = {
                TextButton(onClick = {
                    prefs.edit().putBoolean("accepted", true).apply()
                    asking = false
                    accept()
                }) { Text(stringResource(R.string.action_turn_on)) }
            },
            dismissButton = { TextButton(onClick = { asking = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
    /**
     * The flag is read on every attempt rather than when the gate is built, so acceptance stored
     * through another gate takes effect at once.
     */
    return remember(prefs) {
        DisclosureGate { if (prefs.getBoolean("accepted", false)) accept() else asking = true }
    }
}
