/*
 * Lets the user choose a payee for a wallet payment on one chain and network, by scanning a QR
 * code, looking up a username or picking a contact. The public picker holds which of three dialog
 * sheets is open. It opens a sheet from its own buttons or from caller-supplied counters, and
 * forwards the first accepted recipient after closing the sheet. Each sheet builds a
 * PickedRecipient from the picker's own chain and network, an address and an optional display
 * label. RecipientSummary then shows that choice with warnings, and networkLabel formats the chain
 * and network text that all of them share.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.MidnightSelectLinks
import com.renvotro.midnightmessenger.signal.SafetyQrCamera
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signalpilot.WalletAsks
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.LeftToRight
import com.renvotro.midnightmessenger.ui.midnightShape
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Formats the chain and network names from WalletAsks into one localized label. It takes a Context
 * rather than being composable, so it also works inside click and scan callbacks.
 */
fun networkLabel(context: Context, chain: String, network: String): String =
    context.getString(R.string.wal_network_label, WalletAsks.chainName(chain), WalletAsks.networkName(network))

/**
 * Ways to choose who you're paying: scanning a QR code, looking up a username, or picking a contact.
 * The address is never typed in by hand.
 */
@Composable
fun WalletRecipientPicker(
    chain: String,
    network: String,
    enabled: Boolean = true,
    openScanner: Int = 0,
    onPicked: (PickedRecipient) -> Unit,
) {
    // Passes openUsername = 0 and showButtons = true. Since the username counter starts handled at
    // 0, it can never open a sheet here, so the username sheet opens only from its button.
    WalletRecipientPicker(chain, network, enabled, openScanner, 0, true, onPicked)
}

/**
 * Every sheet's onPicked clears `sheet` before calling the caller's onPicked, so the dialog is
 * gone by the time the caller handles the recipient.
 */
@Composable
fun WalletRecipientPicker(
    chain: String,
    network: String,
    enabled: Boolean,
    openScanner: Int,
    openUsername: Int,
    showButtons: Boolean,
    onPicked: (PickedRecipient) -> Unit,
) {
    // The open sheet: "scan", "username", "contacts", or null for none.
    var sheet by remember { mutableStateOf<String?>(null) }

    // `openScanner` is a counter from the caller: each increase past the last handled value opens the scanner
    // sheet once, but only while the picker is enabled.
    var openScannerHandled by remember { mutableStateOf(0) }
    // The effect is keyed on `enabled` as well as the counter, so a bump made while disabled stays
    // pending. For example, if openScanner goes 0→1 while disabled, nothing happens; when enabled
    // turns true, 1 > 0 and the scanner opens. Because the handled value starts at 0 on entering
    // composition, a counter that is already nonzero opens the sheet at once.
    LaunchedEffect(openScanner, enabled) {
        if (openScanner > openScannerHandled && enabled) {
            // Recording the value before opening stops the effect from reopening a closed sheet
            // when only `enabled` toggles later.
            openScannerHandled = openScanner
            sheet = "scan"
        }
    }

    // Same counter scheme for opening the username sheet.
    var openUsernameRequestsHandled by remember { mutableStateOf(0) }
    // Only the overload with openUsername can drive this; the three-button path always passes 0
    // here.
    LaunchedEffect(openUsername, enabled) {
        if (openUsername > openUsernameRequestsHandled && enabled) {
            openUsernameRequestsHandled = openUsername
            sheet = "username"
        }
    }

    // The buttons are optional; the sheets below open whenever `sheet` is set, with or without them.
    if (showButtons) {
        // The three buttons share equal width and only set `sheet`. Disabling the picker greys
        // them out but does not close a sheet that is already open.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { sheet = "scan" }, modifier = Modifier.weight(1f), enabled = enabled) { scanLabel() }
            OutlinedButton(onClick = { sheet = "username" }, modifier = Modifier.weight(1f), enabled = enabled) { usernameLabel() }
            OutlinedButton(onClick = { sheet = "contacts" }, modifier = Modifier.weight(1f), enabled = enabled) { contactsLabel() }
        }
        Text(
            stringResource(R.string.wal_picker_hint),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // Only one sheet exists at a time. Null, or any other string, shows no dialog.
    when (sheet) {
        "scan" -> ScanSheet(chain, network, onClose = { sheet = null }, onPicked = { sheet = null; onPicked(it) })
        "username" -> UsernameSheet(
            chain, network,
            onClose = { sheet = null },
            onPicked = { sheet = null; onPicked(it) },
        )
        "contacts" -> ContactsSheet(chain, network, onClose = { sheet = null }, onPicked = { sheet = null; onPicked(it) })
    }
}

/**
 * Shows who is being paid (when known), the address, its network, and a warning to check the address.
 */
@Composable
fun RecipientSummary(chain: String, network: String, address: String, who: String?) {
    // Needed because networkLabel takes a Context, not because this function itself is
    // non-composable.
    val context = LocalContext.current
    Surface(Modifier.fillMaxWidth(), shape = midnightShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A null `who` means only the address is known, so the heading drops the name.
            Text(
                if (who != null) stringResource(R.string.wal_paying_who, who)
                else stringResource(R.string.wal_paying_address),
                fontWeight = FontWeight.SemiBold,
            )
            Text(address, fontSize = AppType.labelMedium, fontFamily = FontFamily.Monospace)
            Text(stringResource(R.string.wal_network_line, networkLabel(context, chain, network)), fontSize = AppType.labelMedium)
            // The warning text depends on whether a name came with the address.
            Text(
                stringResource(
                    if (who != null) R.string.wal_shared_by_them_check
                    else R.string.wal_check_every_character
                ),
                fontSize = AppType.labelMedium, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.error,
            )
            // This extra note appears only when a name is shown beside the address.
            if (who != null) {
                Text(
                    stringResource(R.string.wal_names_never_prove),
                    fontSize = AppType.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun ScanSheet(
    chain: String,
    network: String,
    onClose: () -> Unit,
    onPicked: (PickedRecipient) -> Unit,
) {
    val context = LocalContext.current
    var scanKey by remember { mutableIntStateOf(0) } // bumped after a rejected scan to restart the camera
    var error by remember { mutableStateOf<String?>(null) }
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { scanCloseLabel() } },
        title = { scanTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.wal_scan_body, networkLabel(context, chain, network)), fontSize = AppType.bodySmall)
                // Changing scanKey gives this block a new identity, so the camera composition is
                // disposed and recreated. That is how every rejected scan restarts scanning while
                // the last error stays visible below.
                key(scanKey) {
                    SafetyQrCamera(stringResource(R.string.wal_scan_camera_prompt), onScanned = { payload: ByteArray ->
                        val (found, message) = MidnightSelectLinks.parseRecipient(payload.toString(Charsets.UTF_8))
                            .fold(
                                { it to null },
                                { null to it.message },
                            )
                        when {
                            // The parser's failure message becomes the shown error; `found` is
                            // null exactly when parseRecipient failed.
                            found == null -> { error = message; scanKey++ }
                            // The chain is checked first, so a wrong-chain error names both full
                            // chain-and-network labels.
                            found.chain != chain -> {
                                error = context.getString(R.string.wal_scan_wrong_chain,
                                    networkLabel(context, found.chain, found.network), networkLabel(context, chain, network))
                                scanKey++
                            }
                            // Reached only when chains already match, so only the two network
                            // names are shown. Past this case, the sheet's chain and network equal
                            // the scanned ones, and the PickedRecipient reuses them.
                            found.network != network -> {
                                error = context.getString(R.string.wal_scan_wrong_network,
                                    WalletAsks.networkName(found.network), WalletAsks.networkName(network))
                                scanKey++
                            }
                            else -> onPicked(PickedRecipient(chain, network, found.address,
                                found.username?.let { u -> "@$u" }))
                        }
                    })
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Looks up a username and offers the address it returns as a tappable row. If the lookup finds the
 * user but no usable address, it offers to ask them for one instead. Both network calls run on
 * Dispatchers.IO inside the remembered scope. While either runs, `lookingUp` disables the field,
 * the buttons and dismissal.
 */
@Composable
private fun UsernameSheet(
    chain: String,
    network: String,
    onClose: () -> Unit,
    onPicked: (PickedRecipient) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Always stored normalized, without "@", lowercase and at most 32 characters.
    var username by remember { mutableStateOf("") }
    var lookingUp by remember { mutableStateOf(false) }
    // Holds the looked-up username and its display name; set whenever a lookup returns a non-null
    // result.
    var found by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Holds the addresses to offer; it has at most one element, taken from the lookup result.
    var candidates by remember { mutableStateOf<List<String>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Marks that a request for an address has already been sent for the current `found` user.
    var asked by remember { mutableStateOf(false) }

    // Lowercase letters, digits and underscore, 3 to 32 long. For example, "@Al" normalizes to
    // "al" and fails for being 2 characters, while "@Alice_1" becomes "alice_1" and passes.
    val ok = username.matches(Regex("^[a-z0-9_]{3,32}$"))

    AppAlertDialog(
        onDismissRequest = { if (!lookingUp) onClose() }, // ignored while a lookup is running
        confirmButton = { TextButton(onClick = onClose, enabled = !lookingUp) { usernameCloseLabel() } },
        title = { usernameTitle() },
        text = {
            Column(
                Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Usernames are laid out left to right even in RTL locales.
                LeftToRight {
                    // Every edit clears the previous result, candidates, error and `asked`, so
                    // shown results always belong to the text in the field.
                    OutlinedTextField(
                        value = username,
                        onValueChange = {
                            username = it.trim().removePrefix("@").lowercase().take(32)
                            found = null; candidates = emptyList(); error = null; asked = false
                        },
                        prefix = { Text("@") },
                        label = { usernameFieldLabel() },
                        singleLine = true, enabled = !lookingUp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // runCatching turns any exception from the lookup into error text instead of
                // letting it escape the coroutine. Since the field is disabled until the lookup
                // ends, `username` read afterwards is still the name that was looked up.
                Button(
                    onClick = {
                        lookingUp = true; error = null
                        scope.launch {
                            val result = runCatching {
                                withContext(Dispatchers.IO) {
                                    WalletAsks.lookUpUsername(context, chain, network, username)
                                }
                            }
                            // Cleared before either outcome is handled, so the controls come back
                            // even after a failure.
                            lookingUp = false
                            result.fold(
                                onSuccess = { r ->
                                    if (r == null) error = context.getString(R.string.wal_username_none, username)
                                    else {
                                        // `found` is set even when no address is offered, which is
                                        // what makes the ask-for-address path appear.
                                        found = username to r.displayName
                                        val ada = r.ada
                                        // An address is offered only when status is "claimed" and
                                        // `ada` is non-null. Any other status gives an empty list.
                                        candidates = if (r.status == "claimed" && ada != null) listOf(ada) else emptyList()
                                    }
                                },
                                onFailure = { error = it.message ?: context.getString(R.string.wal_username_fail_generic) },
                            )
                        }
                    },
                    enabled = ok && !lookingUp,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(if (lookingUp) R.string.wal_looking_up else R.string.wal_look_up)) }

                // Copied to a local so the delegated state can be smart-cast to non-null.
                val f = found
                if (f != null) {
                    // Tapping a row picks that address, labelled with the display name rather than
                    // the "@username".
                    candidates.forEach { addr ->
                        Surface(Modifier.fillMaxWidth().clickable {
                            onPicked(PickedRecipient(chain, network, addr, f.second))
                        }, shape = midnightShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                            Column(Modifier.padding(10.dp)) {
                                Text(addr, fontSize = AppType.labelMedium, fontFamily = FontFamily.Monospace)
                                Text(stringResource(R.string.wal_username_shared_tap), fontSize = AppType.labelMedium,
                                    color = MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                    // Shown only for a found user with no offered address. After a successful ask,
                    // the button is replaced by a confirmation naming the user, and the note below
                    // stays in both states.
                    if (candidates.isEmpty()) {
                        if (asked) Text(stringResource(R.string.wal_username_asked, f.second), fontSize = AppType.bodySmall)
                        else OutlinedButton(onClick = {
                            lookingUp = true
                            scope.launch {
                                val r = runCatching {
                                    // Sends the normalized username from `found`, not the field's
                                    // text.
                                    withContext(Dispatchers.IO) { WalletAsks.askForUsername(context, chain, network, f.first) }
                                }
                                lookingUp = false
                                // A false result and an exception both end in an error, using the
                                // exception's message when it has one.
                                r.fold(
                                    onSuccess = {
                                        if (it) asked = true else error = context.getString(R.string.wal_username_ask_fail)
                                    },
                                    onFailure = { e -> error = e.message ?: context.getString(R.string.wal_username_ask_fail) },
                                )
                            }
                        }, enabled = !lookingUp, modifier = Modifier.fillMaxWidth()) { askForAddressLabel() }
                        Text(stringResource(R.string.wal_asking_note), fontSize = AppType.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // One error slot is shared by the lookup and the ask, so the latest failure
                // replaces the earlier one.
                error?.let { Text(it, fontSize = AppType.bodySmall) }
            }
        },
    )
}

@Composable
private fun ContactsSheet(
    chain: String,
    network: String,
    onClose: () -> Unit,
    onPicked: (PickedRecipient) -> Unit,
) {
    // AI hosts are left out.
    val contacts = remember { SignalMessaging.contactsWithWallet(chain, network).filter { !it.aiHost } }
    val context = LocalContext.current
    // Resolved once up front and used only for contacts with neither a display name nor a
    // username.
    val unnamedContact = stringResource(R.string.wal_contact_fallback)
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { contactsCloseLabel() } },
        title = { contactsTitle() },
        text = {
            Column(
                Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed on the filtered contact list. A contact whose walletsOf returns nothing
                // adds no row but still counts, so this message is not shown then.
                if (contacts.isEmpty()) {
                    Text(stringResource(R.string.wal_contacts_none, networkLabel(context, chain, network)))
                }
                contacts.forEach { contact ->
                    val name = contact.displayName ?: contact.username?.let { "@$it" } ?: unnamedContact
                    // A contact may have several wallets on this network; each gets its own row.
                    SignalMessaging.walletsOf(contact.accountId, chain, network).forEach { address ->
                        Surface(Modifier.fillMaxWidth().clickable {
                            // The label passed on is the same fallback name shown in the row.
                            onPicked(PickedRecipient(chain, network, address, name))
                        }, shape = midnightShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                            Column(Modifier.padding(10.dp)) {
                                Text(name, fontWeight = FontWeight.SemiBold)
                                Text(address, fontSize = AppType.labelMedium, fontFamily = FontFamily.Monospace,
                                    maxLines = 2)
                            }
                        }
                    }
                }
            }
        },
    )
}
