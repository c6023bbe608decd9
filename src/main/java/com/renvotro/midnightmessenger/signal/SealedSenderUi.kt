/*
 * Two Compose pieces for the sealed-sender feature: a settings row and a conversation banner. The
 * row's switch runs SignalMessaging.setSealedSender in a coroutine and then rereads the stored
 * state. The banner appears when sealed delivery of waiting messages to a peer was refused, and
 * offers to send them the named way. Each keeps its own remembered UI state and disables its
 * controls through a busy flag while its launched call runs, so a second tap cannot start an
 * overlapping request. The banner's wording comes from SealedSenderText, and it hides itself by
 * comparing the waiting count with the count last dismissed.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.SettingHelpButton
import com.renvotro.midnightmessenger.ui.settingHelpHold
import kotlinx.coroutines.launch

/**
 * The sealed-sender setting: one switch, nothing else — the moving parts
 * ([SignalMessaging.setSealedSender]) are all behind it.
 */
@Composable
fun SealedSenderRow() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded once from the stored setting and kept across recompositions by remember. After each
    // toggle it is reread rather than set to the requested value, so a change that did not take
    // leaves the switch where it was.
    var on by remember { mutableStateOf(SignalMessaging.sealedSenderEnabled()) }
    var busy by remember { mutableStateOf(false) }
    // Text under the row, or null for none; problem decides whether that text is drawn in the
    // error colour or the primary colour.
    var note by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // The help hold on the row and the help button below use the same "sealed_sender" key.
        Row(
            modifier = Modifier.settingHelpHold("sealed_sender").fillMaxWidth().heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Sealed sender (preview)", color = MaterialTheme.colorScheme.onSurface)
                Text(
                    "Your messages to contacts who also turned this on travel " +
                        "without your account id on them: their Loft delivers them " +
                        "without knowing who sent them. Group posts too, to members " +
                        "who also turned it on (on Lofts that take them). Preview " +
                        "until the independent security review.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium
                )
            }
            SettingHelpButton("sealed_sender")
            Spacer(Modifier.width(12.dp))
            Switch(
                checked = on,
                onCheckedChange = { want ->
                    busy = true
                    scope.launch {
                        // A non-null result is treated as a message about a failure; null means
                        // the call reported nothing wrong.
                        val result = SignalMessaging.setSealedSender(context, want)
                        // Cleared before the state is reread, so the switch becomes usable again
                        // whatever the result was.
                        busy = false
                        on = SignalMessaging.sealedSenderEnabled()
                        // Example: turning the switch on fails with a message, so problem is true
                        // and that message shows in red. Turning it on succeeds with a null
                        // result, so on is true and the key hint shows in primary. Turning it off
                        // succeeds, so the note is cleared.
                        problem = result != null
                        note = result ?: if (on) {
                            "On. Contacts get your sealed-sender key with your " +
                                "next message to them, inside the encrypted chat."
                        } else {
                            null
                        }
                    }
                },
                enabled = !busy,
                // A Switch's visible label is a sibling, not a child, so without
                // help a screen reader says only "switch on". Give it the name and
                // the state.
                modifier = Modifier.semantics(mergeDescendants = false) {
                    contentDescription = "Sealed sender (preview)"
                    stateDescription = if (on) "On" else "Off"
                }
            )
        }
        // With a null note nothing is added below the row, so the layout shrinks back.
        note?.let {
            Text(
                it,
                color = if (problem) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.primary
                },
                fontSize = AppType.labelMedium,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}

/**
 * Shown when sealed delivery of messages waiting for this peer was refused.
 * This banner is the doorway back: send them the ordinary named way, or
 * dismiss it. The count rides in the sentence.
 */
@Composable
fun SealedRefusedBanner(peerAccountId: String, peerName: String, waiting: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The count last dismissed, keyed by account id so it starts over for
    // another conversation.
    val shownWaiting = remember(peerAccountId) { mutableIntStateOf(0) }
    // Disables both buttons while the named send runs.
    var busy by remember { mutableStateOf(false) }
    // Shown only while the count is above the one last dismissed.
    if (waiting <= 0) {
        shownWaiting.intValue = 0
        return
    }
    if (waiting <= shownWaiting.intValue) return
    // Example: with 3 waiting, Dismiss stores 3 and the banner hides. When another refused message
    // makes it 4, it shows again. When the caller passes 0, it hides and the stored count goes
    // back to 0.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "Sealed delivery was refused",
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
            // The peer's name and the waiting count are placed in the sentence by
            // SealedSenderText.
            Text(
                SealedSenderText.bannerText(peerName, waiting),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontSize = AppType.bodySmall
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Button(
                    onClick = {
                        busy = true
                        scope.launch {
                            // The banner does not hide itself after this call. It goes away only
                            // when the caller recomposes it with a waiting count of zero or one no
                            // higher than the dismissed count.
                            SignalMessaging.sendWaitingTheNormalWay(
                                context,
                                peerAccountId
                            )
                            busy = false
                            // Leaves shownWaiting as it is, so a later refusal
                            // still shows the banner.
                        }
                    },
                    enabled = !busy
                ) {
                    Text(SealedSenderText.SEND_NORMALLY)
                }
                TextButton(
                    onClick = { shownWaiting.intValue = waiting },
                    enabled = !busy
                ) {
                    Text(SealedSenderText.KEEP_WAITING)
                }
            }
        }
    }
}
