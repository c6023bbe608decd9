/*
 * Runs the contact-invite screen as one composable state machine: `step` (0 pick, 1 message, 2
 * review) chooses the body, and a non-null `result` overrides it with a done screen. Selection is
 * kept as a set of contact lookup keys, while `recipients` and `plan` hold what the Review button
 * derived from that selection and the message. With the SMS role, sending waits for an
 * asynchronously computed `SmsSendPlan` and goes through `AndroidSmsTransport`. Without it, one
 * pre-filled `smsto:` intent is handed to the system texting app. Coroutines run in the
 * composable's remembered scope, so they are cancelled if the screen leaves composition.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.carrier.AndroidSmsRole
import com.renvotro.midnightmessenger.carrier.AndroidSmsTransport
import com.renvotro.midnightmessenger.carrier.SmsSendPlan
import com.renvotro.midnightmessenger.contacts.BookContact
import com.renvotro.midnightmessenger.contacts.ContactBook
import com.renvotro.midnightmessenger.signal.SignalMessaging
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Invite people from contacts. An invite is an ordinary unencrypted SMS from the user's own number.
 * Steps: pick contacts (up to 20, searchable) → edit the message → review the exact
 * recipients and the SMS part count → send. Without the SMS role held, the system
 * texting app opens pre-filled instead and nothing is sent from this app.
 */
@Composable
fun InviteFlow(
    all: List<BookContact>,
    preselected: List<BookContact>,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomputed only when the `all` list instance changes; the picker searches this filtered
    // list, not `all`.
    val eligible = remember(all) { ContactBook.invitable(all) }
    // A non-empty preselection skips the picker and opens on the message step with those contacts
    // already chosen.
    var step by remember { mutableIntStateOf(if (preselected.isNotEmpty()) 1 else 0) }
    // Holds lookup keys rather than contact objects, so selection survives a re-filter or a new
    // search result list.
    var selected by remember { mutableStateOf(preselected.map { it.lookup }.toSet()) }
    var query by remember { mutableStateOf("") }
    // Seeded once from the user's own username; later edits are kept across back and forward steps
    // because this state is remembered.
    var message by remember { mutableStateOf(ContactBook.inviteText(SignalMessaging.myUsername())) }
    var error by remember { mutableStateOf<String?>(null) }
    // Stays null until Review succeeds; the review step treats null as an empty list, which
    // disables both send buttons.
    var recipients by remember { mutableStateOf<List<ContactBook.InviteRecipient>?>(null) }
    var plan by remember { mutableStateOf<SmsSendPlan?>(null) }
    // Kept so a newer Review can cancel the plan computation started by an earlier one.
    var planJob by remember { mutableStateOf<Job?>(null) }
    var sending by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) } // completion message

    // Read once when the composable first enters composition, so a role change while the screen is
    // open is not picked up.
    val roleHeld = remember { AndroidSmsRole.isHeld(context) }

    // Back steps back one stage until the done screen; it is swallowed while sending.
    BackHandler {
        if (!sending) {
            // Once `result` is set, Back always leaves the flow instead of returning to a step
            // whose state no longer matches what was sent.
            if (step > 0 && result == null) step -= 1 else onDone()
        }
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Mirrors the system Back handler, but is disabled while sending instead of silently
            // ignoring the press.
            IconButton(
                onClick = { if (step > 0 && result == null) step -= 1 else onDone() },
                enabled = !sending,
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text(
                when {
                    // The done title wins over any step, because `result` is checked first.
                    result != null -> "Invitations"
                    step == 0 -> "Invite friends and family"
                    step == 1 -> "Your message"
                    else -> "Review and send"
                },
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
        }

        when {
            // ── done ──────────────────────────────────────────────────────────
            result != null -> {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Safe to force-unwrap here, because this branch is entered only when `result`
                    // is non-null.
                    Text(result!!)
                    Button(onClick = onDone) { Text("Done") }
                }
            }

            // ── step 0: pick contacts ─────────────────────────────────────────
            step == 0 -> {
                Text(
                    "Choose up to 20 people. Nothing is sent yet.",
                    Modifier.padding(horizontal = 20.dp),
                )
                // Input is capped at 100 characters before it reaches `search`.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it.take(100) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                    placeholder = { Text("Search a name") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    shape = midnightShape(28.dp),
                )
                // Re-runs the search only when the eligible list or the query changes, not on
                // every selection toggle.
                val shown = remember(eligible, query) { ContactBook.search(eligible, query) }
                LazyColumn(Modifier.weight(1f)) {
                    // Lazy list keys must be unique, so each `lookup` may appear only once in
                    // `shown`.
                    items(shown, key = { it.lookup }) { c ->
                        val isSelected = c.lookup in selected
                        ListItem(
                            modifier = Modifier.clickable {
                                // Toggles membership. The row's click handler does the work, and
                                // the checkbox gets a null callback so it only reflects
                                // `isSelected`.
                                selected = if (isSelected) selected - c.lookup else selected + c.lookup
                            },
                            leadingContent = {
                                Checkbox(checked = isSelected, onCheckedChange = null)
                            },
                            headlineContent = { Text(c.name, fontWeight = FontWeight.SemiBold) },
                            supportingContent = { Text(c.numbers.firstOrNull().orEmpty()) },
                        )
                        HorizontalDivider()
                    }
                    // Shown whenever the search returns nothing, including when a query matches no
                    // name.
                    if (shown.isEmpty()) item {
                        Text("No contacts with a phone number.", Modifier.padding(20.dp))
                    }
                }
                // Clears any error left from a previous Review attempt before moving to the
                // message step.
                Button(
                    onClick = {
                        step = 1
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    enabled = selected.isNotEmpty(),
                ) { Text(if (selected.isEmpty()) "Choose people" else "Next (${selected.size})") }
            }

            // ── step 1: write the message ─────────────────────────────────────
            step == 1 -> {
                Column(
                    Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        "Edit the message if you like. It goes to each person as a normal " +
                            "text (SMS) from your number.",
                    )
                    // Edits are truncated to 600 characters, so the counter below never exceeds
                    // 600/600.
                    OutlinedTextField(
                        value = message,
                        onValueChange = { message = it.take(600) },
                        modifier = Modifier.fillMaxWidth(),
                        supportingText = {
                            Text(
                                "${message.length}/600" +
                                    if (!message.contains("https://invite.example")) {
                                        " · tip: include https://invite.example"
                                    } else "",
                            )
                        },
                        minLines = 4,
                    )
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // Builds recipients from `all` filtered by the selected keys, then lets
                    // `ContactBook.invitePlan` accept or reject the set and message. A failure
                    // keeps the user on this step and shows its message.
                    Button(
                        onClick = {
                            val chosen = all.filter { it.lookup in selected }
                            ContactBook.invitePlan(chosen, message)
                                .onSuccess {
                                    recipients = it
                                    error = null
                                    // Drops the plan from any earlier Review, so Send stays
                                    // disabled until a plan for the current message arrives.
                                    plan = null
                                    planJob?.cancel()
                                    if (roleHeld) {
                                        planJob = scope.launch {
                                            // Any exception from planning becomes a visible error
                                            // instead of crashing the scope. The `isActive` checks
                                            // stop a cancelled, stale job from writing its plan or
                                            // error over a newer one.
                                            runCatching {
                                                // The message is trimmed here just as it is for the
                                                // preview and the send, so the planned part count
                                                // matches the text actually sent.
                                                AndroidSmsTransport.planInviteSend(context, message.trim())
                                            }
                                                .onSuccess { if (isActive) plan = it }
                                                .onFailure { if (isActive) error = it.message }
                                        }
                                    }
                                    // Moves to review at once, without waiting for the plan; the
                                    // review screen fills in the part count when it arrives.
                                    step = 2
                                }
                                .onFailure { error = it.message }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = true,
                    ) { Text("Review") }
                }
            }

            // ── step 2: review + send ─────────────────────────────────────────
            else -> {
                val list = recipients ?: emptyList()
                Column(
                    Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TransportChip(TransportLabel.SMS)
                        Text(
                            "Carrier text from your number · not end-to-end encrypted",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(
                        "${list.size} ${if (list.size == 1) "person" else "people"} will each get this text:",
                        fontWeight = FontWeight.SemiBold,
                    )
                    Surface(shape = midnightShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                        Text(message.trim(), Modifier.padding(12.dp))
                    }
                    list.forEach { r ->
                        Text("${r.name} · ${r.number}", style = MaterialTheme.typography.bodyMedium)
                    }
                    // The part-count note appears only for multi-part texts; for example, a plan
                    // with partCount 3 shows "Each text is 3 SMS parts." and a single-part plan
                    // shows nothing.
                    plan?.takeIf { it.partCount > 1 }?.let {
                        Text(
                            "Each text is ${it.partCount} SMS parts.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

                    if (roleHeld) {
                        // Reads the plan at click time and does nothing if it is still null,
                        // backing up the enabled check below.
                        Button(
                            onClick = {
                                val togo = plan ?: return@Button
                                val body = message.trim()
                                sending = true
                                error = null
                                scope.launch {
                                    // Returns the recipients that could not be reached. Their
                                    // `joinToString` output appears in the partial-failure
                                    // message, so each entry's string form is what the user sees.
                                    val failures = AndroidSmsTransport.sendInvites(context, list, body, togo)
                                    // For example, with 5 recipients and 2 failures the result
                                    // reads "Sent to 3 of 5". With 5 failures out of 5, the
                                    // all-failed text is used. Only in the all-failed case is
                                    // `sending` reset to false.
                                    result = when {
                                        failures.isEmpty() ->
                                            "Invitations sent. Each person got a normal text (SMS) from your number."
                                        failures.size == list.size -> {
                                            sending = false
                                            "No messages were sent. Check that the app is still your default texting app and try again."
                                        }
                                        else -> "Sent to ${list.size - failures.size} of ${list.size}. Couldn't reach: ${failures.joinToString()}. Try those again individually."
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !sending && plan != null && list.isNotEmpty(),
                        ) { Text(if (sending) "Sending…" else "Send ${list.size} ${if (list.size == 1) "text" else "texts"}") }
                    } else {
                        // No role: hand off to the system texting app, pre-filled. One intent
                        // covers every recipient.
                        Text(
                            "CarrierMSG isn't your default texting app, so these open in your " +
                                "texting app. Nothing is sent until you tap Send there.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Each number is percent-encoded and the numbers are joined with ";" into
                        // one `smsto:` URI. The trimmed message goes in the `sms_body` extra.
                        Button(
                            onClick = {
                                val intent = Intent(
                                    Intent.ACTION_SENDTO,
                                    Uri.parse("smsto:" + list.joinToString(";") { Uri.encode(it.number) }),
                                ).putExtra("sms_body", message.trim())
                                val opened = runCatching {
                                    // Wrapped in `runCatching`, so a missing handler activity or a
                                    // rejected launch shows an error rather than crashing.
                                    context.startActivity(intent)
                                }.isSuccess
                                if (opened) {
                                    // Success only means the texting app opened; this app cannot
                                    // know whether the user actually sends.
                                    result = "Opened your texting app with ${list.size} ${if (list.size == 1) "person" else "people"}. Send from there when you're ready."
                                } else {
                                    error = "No texting app opened."
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = list.isNotEmpty(),
                        ) { Text("Open my texting app") }
                    }
                }
            }
        }
    }
}
