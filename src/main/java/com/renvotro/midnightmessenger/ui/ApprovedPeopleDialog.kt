/*
 * Shows a dialog that loads a saved list of approved recipients, lets the user search and review
 * it, and either pick one or remove one, plus a three-step flow to add a new name, asset and
 * address. The integer step drives everything: -1 is the list view, and 0, 1 and 2 are the add
 * steps. Step selects the title, body and button labels and actions. The book is read once in a
 * launched effect, and every change goes through save, which sends a full replacement list and
 * stores the returned book. While a save runs, busy disables the buttons and blocks dismissal.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.wallet.ApprovedRecipient
import com.renvotro.midnightmessenger.wallet.ApprovedRecipients
import com.renvotro.midnightmessenger.wallet.RecipientBook
import com.renvotro.midnightmessenger.wallet.RecipientRules
import com.renvotro.midnightmessenger.wallet.RecipientSearch
import com.renvotro.midnightmessenger.wallet.WalletAddresses
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * When onChoose is given, the list offers a Choose action instead of removal. A non-null asset
 * fixes the asset for new entries and is passed to the search as a filter.
 */
@Composable
fun ApprovedPeopleDialog(
    asset: String? = null,
    onChoose: ((ApprovedRecipient) -> Unit)? = null,
    onClose: () -> Unit,
) {
    // Using the application context keeps the remembered ApprovedRecipients from holding a
    // reference to the Activity.
    val context = LocalContext.current.applicationContext
    val recipients = remember { ApprovedRecipients(context) }
    val scope = rememberCoroutineScope()
    var book by remember { mutableStateOf<RecipientBook?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // A value of -1 shows the saved list, and 0 to 2 are the add steps, so moving between the list
    // and the add flow is only a change to this value.
    var step by remember { mutableIntStateOf(-1) }
    var name by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var selectedAsset by remember { mutableStateOf(asset ?: "USDCx") }
    var group by remember { mutableStateOf("Other") }
    var query by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf<String?>(null) }
    var removing by remember { mutableStateOf<String?>(null) }
    var showScanner by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    // Keyed on step, so each step change scrolls the column back to the top instead of keeping the
    // previous step's offset.
    LaunchedEffect(step) { scroll.scrollTo(0) }

    // Returns to the list and clears the typed fields and any error. The group and selected asset
    // are kept here; the group is reset when the next add begins.
    fun cancelAdd() {
        step = -1
        name = ""
        address = ""
        error = null
    }

    // Takes the complete list that should be stored, not a delta, so both adding and removing call
    // it. Nothing happens until the book has loaded.
    fun save(ready: List<ApprovedRecipient>) {
        val current = book ?: return
        busy = true
        scope.launch {
            try {
                // The returned book replaces the local one, so the list and the duplicate check
                // reflect what was actually saved.
                book = recipients.save(current, ready)
                cancelAdd()
                removing = null
                expanded = null
                query = ""
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so that leaving composition cancels the coroutine
                // normally instead of showing the save error.
                throw cause
            } catch (_: Exception) {
                error = "Couldn't save this change. Close and reopen to review the latest saved addresses."
            } finally {
                // Runs after success and failure alike, so the buttons unlock in either case.
                busy = false
            }
        }
    }

    // The scanned text is assigned straight to address. It still has to pass the same validity and
    // duplicate checks as typed text before Continue is enabled.
    if (showScanner) {
        WalletQrScanner(
            selectedAsset,
            { scanned ->
                address = scanned
                showScanner = false
            },
            { showScanner = false },
        )
    }
    // Keyed on the remembered recipients, so the read runs once while the dialog stays composed.
    // On failure, book stays null, which hides the confirm button and the progress bar.
    LaunchedEffect(recipients) {
        try {
            book = recipients.read()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            error = "Saved addresses couldn't open. Nothing has been replaced."
        }
    }
    val current = book
    // A match needs the same asset and the exact same address string; the name is ignored. For
    // example, the same address saved under NIGHT does not block adding it under USDCx.
    val duplicate = current?.people?.firstOrNull { it.asset == selectedAsset && it.address == address }
    // Remembered on the four inputs so the random id stays the same across recompositions. A fresh
    // id is made only when one of the inputs changes.
    val candidate = remember(name, group, selectedAsset, address) {
        ApprovedRecipient(UUID.randomUUID().toString(), name.trim(), group, selectedAsset, address)
    }
    val ready = RecipientRules.valid(candidate) && duplicate == null
    // Filters by the dialog's asset parameter, not the asset picked in the add flow.
    val matches = remember(current, asset, query) { RecipientSearch.find(current?.people.orEmpty(), asset, query) }
    AppAlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            if (current != null) {
                MidnightButton(
                    {
                        // Each press moves one step forward. Only step 2 writes, by appending the
                        // candidate to the current people.
                        when (step) {
                            -1 -> {
                                // Starting a new add clears leftovers from an earlier cancelled or
                                // saved attempt. The selected asset is kept.
                                name = ""
                                address = ""
                                group = "Other"
                                error = null
                                step = 0
                            }

                            0 -> step = 1
                            1 -> step = 2
                            2 -> save(current.people + candidate)
                        }
                    },
                    enabled = !busy && when (step) {
                        // A name must have visible text and no control characters.
                        0 -> name.trim().isNotEmpty() && name.none { it.isISOControl() }
                        // Steps 1 and 2 both require a valid, non-duplicate candidate, so the
                        // review step cannot save an entry that step 1 would have rejected.
                        1, 2 -> ready
                        else -> current.people.size < 40
                    },
                ) {
                    Text(
                        when (step) {
                            0 -> "Continue"
                            1 -> "Review address"
                            2 -> "Save address"
                            else -> "Add person or wallet"
                        }
                    )
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    if (step > 0) {
                        // Back walks 2→1→0, Cancel at 0 returns to the list, and Done at -1 closes
                        // the dialog.
                        step -= 1
                    } else if (step == 0) {
                        cancelAdd()
                    } else {
                        onClose()
                    }
                },
                enabled = !busy,
            ) { Text(if (step > 0) "Back" else if (step == 0) "Cancel" else "Done") }
        },
        title = {
            val title = when (step) {
                0 -> "Who is this for?"
                1 -> "Add their address"
                2 -> "Review saved address"
                else -> if (onChoose == null) "People & wallets" else "Choose a recipient"
            }
            Text(title)
        },
        text = {
            Column(
                Modifier.heightIn(max = 440.dp).verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Shows the add step as one-based. For example, step 1 shows "2 of 3".
                if (step >= 0) {
                    Text(
                        "${step + 1} of 3",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                // Shows the bar only while loading. A failed read sets an error, which replaces
                // the bar with the message.
                if (current == null && error == null) LinearProgressIndicator(Modifier.fillMaxWidth())
                when (step) {
                    0 -> {
                        // Input is cut to 60 characters on every change, so pasted text longer
                        // than that is truncated.
                        OutlinedTextField(
                            name,
                            { name = it.take(60) },
                            Modifier.fillMaxWidth(),
                            label = { Text("Name") },
                            placeholder = { Text("e.g. Alex") },
                            singleLine = true,
                        )
                        Text("Choose what you'll send", style = MaterialTheme.typography.titleSmall)
                        // The chips appear only when no asset was passed in. Switching asset
                        // clears the address, because validity is checked against the selected
                        // asset.
                        if (asset == null) {
                            listOf(
                                "USDCx" to "USDCx · Cardano",
                                "NIGHT" to "NIGHT · Midnight",
                            ).forEach { (tokenIdentity, label) ->
                                FilterChip(
                                    selected = selectedAsset == tokenIdentity,
                                    onClick = {
                                        if (selectedAsset != tokenIdentity) address = ""
                                        selectedAsset = tokenIdentity
                                    },
                                    label = { Text(label) },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        } else {
                            // Any non-null asset other than USDCx is labelled as NIGHT.
                            Text(if (asset == "USDCx") "USDCx · Cardano" else "NIGHT · Midnight")
                        }
                        Text("Group · Optional", style = MaterialTheme.typography.labelMedium)
                        // The group is a single choice from three fixed labels.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            listOf("Friends", "Family", "Other").forEach {
                                FilterChip(selected = group == it, onClick = { group = it }, label = { Text(it) })
                            }
                        }
                    }

                    1 -> {
                        Text(name.trim(), style = MaterialTheme.typography.titleMedium)
                        Text(
                            if (selectedAsset == "USDCx") "Use their Cardano receiving address."
                            else "Use their receiving address."
                        )
                        // Opens the scanner overlay, which fills the address field on success.
                        MidnightButton({ showScanner = true }, Modifier.fillMaxWidth()) {
                            Text("Scan receiving QR")
                        }
                        Text("Or paste an address below", style = MaterialTheme.typography.bodySmall)
                        OutlinedTextField(
                            address,
                            { value -> address = value.trim().take(300) },
                            Modifier.fillMaxWidth(),
                            label = { Text("Address") },
                            supportingText = {
                                if (address.isNotEmpty() && !WalletAddresses.valid(selectedAsset, address)) {
                                    Text("Check the address and selected network.")
                                }
                            },
                            isError = address.isNotEmpty() && !WalletAddresses.valid(selectedAsset, address),
                        )
                        // Names the existing entry so the user knows which saved item already
                        // holds this address.
                        duplicate?.let {
                            Text(
                                "Already saved as ${it.name}. Go back to your saved list to use it.",
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }

                    // The review shows the remembered candidate, so the saved id and values are
                    // exactly the ones displayed here.
                    2 -> {
                        Text(candidate.name, style = MaterialTheme.typography.titleLarge)
                        Text(
                            "${candidate.group} · ${
                                if (candidate.asset == "USDCx") "USDCx · Cardano · Public" else "NIGHT · Midnight"
                            }"
                        )
                        Text(candidate.address, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "Check this complete address with the person or receiving wallet. Saving approves this address on your phone; it doesn't verify identity or send money.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    else -> {
                        // The search field appears only when at least one person is saved.
                        if (current != null && current.people.isNotEmpty()) {
                            OutlinedTextField(
                                query,
                                {
                                    // The query is capped at 100 characters. Changing it collapses
                                    // any open card and drops a pending removal, so no hidden card
                                    // stays in a confirm state.
                                    query = it.take(100)
                                    expanded = null
                                    removing = null
                                },
                                Modifier.fillMaxWidth(),
                                label = findPersonOrWalletLabel,
                                trailingIcon = {
                                    if (query.isNotEmpty()) {
                                        TextButton(onClick = { query = "" }) { Text("Clear") }
                                    }
                                },
                                singleLine = true,
                            )
                        }
                        // A blank query shows the add hint, and a non-blank one reports that
                        // nothing matched.
                        if (current != null && matches.isEmpty()) {
                            Text(
                                if (query.isBlank()) "Add a person or an external wallet. You can scan its receiving QR."
                                else "No matching names or addresses."
                            )
                        }
                        for (person in matches) {
                            // Keying by id keeps each card's composition tied to its person when
                            // the filtered list changes order or size.
                            key(person.id) {
                                Card(Modifier.fillMaxWidth()) {
                                    Column(
                                        Modifier.padding(12.dp),
                                        verticalArrangement = Arrangement.spacedBy(6.dp),
                                    ) {
                                        Text(person.name, style = MaterialTheme.typography.titleMedium)
                                        Text(
                                            if (person.asset == "USDCx") "USDCx · Cardano · Public"
                                            else "NIGHT · Midnight",
                                            style = MaterialTheme.typography.labelMedium,
                                        )
                                        // Collapsed cards show the first 14 and the last 8
                                        // characters around an ellipsis. The full address appears
                                        // only when the card is expanded.
                                        Text(
                                            if (expanded == person.id) person.address
                                            else person.address.take(14) + "…" + person.address.takeLast(8),
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                        // Toggles this card open or closed. Opening one card
                                        // closes any other, because only one id is stored.
                                        TextButton(
                                            onClick = {
                                                expanded = if (expanded == person.id) null else person.id
                                                removing = null
                                            },
                                            enabled = !busy,
                                        ) { Text(if (expanded == person.id) "Hide details" else "Review address") }
                                        if (expanded == person.id) {
                                            // In choose mode, no removal control is offered.
                                            if (onChoose != null) {
                                                TextButton(
                                                    onClick = { onChoose(person) },
                                                    enabled = !busy,
                                                ) { Text("Choose") }
                                            } else if (removing == person.id) {
                                                Text(
                                                    "Remove this saved address? Funds and phone contacts are unaffected.",
                                                    style = MaterialTheme.typography.bodySmall,
                                                )
                                                // Removal takes two presses: Remove sets removing,
                                                // then this confirm saves the list without this id.
                                                FlowRow {
                                                    TextButton(
                                                        onClick = {
                                                            save(checkNotNull(current).people.filter { it.id != person.id })
                                                        },
                                                        enabled = !busy,
                                                        content = removeSavedAddressButtonText,
                                                    )
                                                    TextButton(
                                                        onClick = { removing = null },
                                                        enabled = !busy,
                                                    ) { Text("Keep") }
                                                }
                                            } else {
                                                // Marks this card for removal, which swaps this
                                                // button for the confirm and Keep pair.
                                                TextButton(
                                                    onClick = { removing = person.id },
                                                    enabled = !busy,
                                                    content = removeButtonText,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Shown under the list once the book has loaded, whether or not any
                        // entries match.
                        if (current != null) {
                            Text(
                                "Encrypted on this phone. Saved names are not verified identities.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        },
        alwaysSecure = true,
    )
}
