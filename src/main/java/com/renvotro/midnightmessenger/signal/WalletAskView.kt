/*
 * Shows a chat banner for a wallet-address request or reply exchanged with a peer, choosing its
 * layout by whether the entry is a reply, whether it is outgoing and whether the peer is the AI
 * host. For an incoming request, Share calls ownTestAddress to read our unshielded test-wallet
 * address off the main thread and check it. If that check fails, noAddressReason supplies the
 * error text; if it passes, the address goes into the sharing state, which opens a confirmation
 * dialog. Confirming calls SignalMessaging.sendWalletReply. The sharing, busy and error states are
 * shared by the banner and the dialog, so an error shows in both places at once.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.WalletAskRef
import com.renvotro.midnightmessenger.signalpilot.WalletAsks
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.wallet.MidnightNetworkConfig
import com.renvotro.midnightmessenger.wallet.MidnightTestWalletActivity
import com.renvotro.midnightmessenger.wallet.MidnightTestWalletStore
import com.renvotro.midnightmessenger.wallet.TestWalletAddresses
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Renders the banner for a wallet-address ask or reply: what was asked or shared, Share / Dismiss
 * for a pending ask from the peer, and a pay button for a Midnight test address the peer shared.
 */
@Composable
fun WalletAskView(entry: ChatEntry, ref: WalletAskRef) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Prefers "@username", then the contact's display name, and falls back to the generic "they"
    // string when no contact is found.
    val peerLabel = SignalMessaging.contact(entry.peerAccountId)
        ?.let { c -> c.username?.let { "@$it" } ?: c.displayName } ?: stringResource(R.string.wal_ask_they)
    val ownName = SignalMessaging.myUsername()?.let { "@$it" } ?: stringResource(R.string.wal_ask_you)
    val chain = WalletAsks.chainName(ref.chain)
    val net = WalletAsks.networkName(ref.network)
    // Holds the address waiting for confirmation; any non-null value opens the dialog below, and
    // setting it back to null closes it.
    var sharing by remember { mutableStateOf<String?>(null) }
    // Is true only while sendWalletReply runs; it disables the banner's buttons, the dialog's
    // buttons and closing the dialog by back or outside tap.
    var busy by remember { mutableStateOf(false) }
    // Each share attempt clears it first, so an old message does not stay next to a new result.
    var error by remember { mutableStateOf<String?>(null) }

    // Merging descendants makes accessibility services read the whole banner as one node instead
    // of one node per text line.
    Column(
        modifier = Modifier.semantics(mergeDescendants = true) {}.padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = stringResource(R.string.wal_ask_header),
            fontSize = AppType.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
        )
        // The branches are tried in order, so any reply, in either direction, is caught before the
        // AI-host check. The AI-host branch is therefore only reached for incoming requests.
        when {
            !ref.isReply && entry.outgoing -> {
                // Our own pending ask.
                Text(text = stringResource(R.string.wal_ask_you_asked, chain, net))
                Text(text = stringResource(R.string.wal_ask_you_asked_note),
                    fontSize = AppType.labelMedium, color = muted)
            }
            ref.isReply -> {
                // A reply that carries an address.
                if (entry.outgoing) {
                    // We shared our address.
                    Text(text = stringResource(R.string.wal_ask_you_shared, chain, net))
                    // The !! makes a reply without an address throw during composition.
                    Text(text = ref.address!!, fontSize = AppType.labelMedium,
                        fontFamily = FontFamily.Monospace, color = muted)
                } else {
                    // They replied: if the address reads as a test address on the active network and
                    // we can pay them, offer to pay from our own test wallet.
                    Text(text = stringResource(R.string.wal_ask_they_shared, peerLabel, chain, net))
                    Text(text = ref.address!!, fontSize = AppType.labelMedium,
                        fontFamily = FontFamily.Monospace)
                    Text(
                        text = stringResource(R.string.wal_shared_by_them_check),
                        fontSize = AppType.labelMedium,
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Medium,
                    )
                    // All five conditions must hold for the pay button: the Midnight chain, the
                    // active network id, an OK address check, an accepted peer and canPay. For
                    // example, a Midnight address on any other network id shows the text but no
                    // button.
                    if (ref.chain == "midnight" && ref.network == MidnightNetworkConfig.ACTIVE.id &&
                        TestWalletAddresses.check(ref.chain, ref.network, ref.address!!)
                            == TestWalletAddresses.Result.OK &&
                        SignalMessaging.isAccepted(entry.peerAccountId) &&
                        SignalMessaging.canPay(entry.peerAccountId)) {
                        // The shared address reaches the wallet screen only through the "payTo"
                        // extra; nothing is paid from here.
                        TextButton(onClick = {
                            context.startActivity(
                                Intent(context, MidnightTestWalletActivity::class.java)
                                    .putExtra("payTo", ref.address)
                            )
                        }) { Text(stringResource(R.string.wal_open_wallet_to_pay)) }
                    }
                }
            }
            SignalMessaging.isAiHost(entry.peerAccountId) -> {
                // The AI host asked: nothing can be shared with it.
                Text(text = stringResource(R.string.wal_ask_they_ask, peerLabel, chain, net))
                Text(
                    text = stringResource(R.string.wal_ask_ai_nothing_shared,
                        stringResource(SignalMessaging.AI_HOST_NO_PAY_RES)),
                    fontSize = AppType.labelMedium,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Their pending ask with Share / Dismiss, or its outcome once answered.
            else -> {
                Text(text = stringResource(R.string.wal_ask_they_ask, peerLabel, chain, net))
                // Collecting the conversation state makes this branch recompose when messages
                // change. Its use as a remember key then re-reads walletRequestState, so the
                // buttons switch to the shared or dismissed outcome without a restart.
                val conversation by SignalMessaging.state.collectAsState()
                val reqState = remember(conversation, entry.at) {
                    SignalMessaging.walletRequestState(entry.peerAccountId, entry.at)
                }
                // Any value other than "shared" or "dismissed" counts as still pending and shows
                // the two buttons.
                when (reqState) {
                    "shared" -> Text(stringResource(R.string.wal_ask_shared),
                        fontSize = AppType.bodySmall,
                        color = MaterialTheme.colorScheme.primary)
                    "dismissed" -> Text(stringResource(R.string.wal_ask_dismissed),
                        fontSize = AppType.bodySmall, color = muted)
                    else -> Row(modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Dismiss runs in the composition's scope without setting busy, and its
                        // result is not checked here.
                        val dismiss: () -> Unit = remember(scope, context, entry) {{
                            scope.launch {
                                SignalMessaging.dismissWalletRequest(context, entry.peerAccountId, entry.at)
                            }
                        }}
                        OutlinedButton(onClick = dismiss, modifier = Modifier.weight(1f), enabled = !busy) {
                            Text(stringResource(R.string.wal_ask_dismiss))
                        }
                        // This step only looks up our address; nothing is sent until the dialog's
                        // confirm button is pressed.
                        val share: () -> Unit = remember(scope, context, ref) {{
                            error = null
                            scope.launch {
                                val own = ownTestAddress(context, ref)
                                // A null address means either the request is for another chain or
                                // network, or no usable wallet address exists; noAddressReason
                                // tells these cases apart for the message.
                                if (own == null) error = noAddressReason(context, ref)
                                else sharing = own
                            }
                        }}
                        Button(onClick = share, modifier = Modifier.weight(1f), enabled = !busy) {
                            Text(stringResource(R.string.action_share))
                        }
                    }
                }
                Text(stringResource(R.string.wal_ask_share_note),
                    fontSize = AppType.labelMedium, color = muted)
            }
        }
        error?.let { Text(it, fontSize = AppType.labelMedium, color = MaterialTheme.colorScheme.error) }
        Text(stringResource(R.string.wal_ask_test_network_note),
            fontSize = AppType.labelMedium, color = muted)
    }

    // A local copy lets the compiler treat the address as non-null inside the dialog lambdas.
    val address = sharing
    if (address != null) {
        // The dialog stays shown for as long as sharing is non-null, whether that is until a
        // successful send or until the user cancels.
        AppAlertDialog(
            onDismissRequest = { if (!busy) sharing = null },
            title = { Text(stringResource(R.string.wal_ask_share_title, chain, net, peerLabel)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(R.string.wal_ask_share_body, peerLabel))
                    Text(address, fontSize = AppType.labelMedium, fontFamily = FontFamily.Monospace)
                    Text(stringResource(R.string.wal_ask_share_owner_note, ownName),
                        fontSize = AppType.labelMedium)
                    error?.let { Text(it, fontSize = AppType.labelMedium, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                val share: () -> Unit = remember(scope, context, entry, address) {{
                    // busy is set before the coroutine starts, so the next recomposition disables
                    // the buttons and a second tap cannot send twice.
                    busy = true; error = null
                    scope.launch {
                        val err = SignalMessaging.sendWalletReply(context, entry.peerAccountId, entry.at, address)
                        busy = false
                        // On success the dialog closes. On failure it stays open with the returned
                        // message, so the user can retry or cancel.
                        if (err == null) sharing = null else error = err
                    }
                }}
                TextButton(onClick = share, enabled = !busy) {
                    Text(stringResource(if (busy) R.string.wal_ask_sharing else R.string.action_share))
                }
            },
            dismissButton = { TextButton(onClick = { sharing = null }, enabled = !busy) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** Our own test-network receive address to reply with, or null if there isn't one. */
private suspend fun ownTestAddress(context: android.content.Context, ref: WalletAskRef): String? {
    // Only the Midnight chain on the active network can be answered. A request for any other chain
    // or network returns null without opening the store.
    if (ref.chain != "midnight" || ref.network != MidnightNetworkConfig.ACTIVE.id) return null
    // The store is read on the IO dispatcher. runCatching turns any exception, such as bad JSON or
    // a missing "unshielded" key, into null, and a null from addresses() also ends as null.
    val unshielded = withContext(Dispatchers.IO) {
        runCatching {
            val addrs = MidnightTestWalletStore(context).addresses() ?: return@runCatching null
            JSONObject(addrs).getString("unshielded")
        }.getOrNull()
    }
    // The stored address is checked again against the active network, so one that fails the check
    // gives null and the banner shows an error instead of the dialog.
    return unshielded?.takeIf {
        TestWalletAddresses.check("midnight", MidnightNetworkConfig.ACTIVE.id, it) == TestWalletAddresses.Result.OK
    }
}

/**
 * Picks the error text shown when ownTestAddress returns null. A Midnight request on the active
 * network points the user to the wallet, and a Cardano request gets its own message. Every other
 * case, including Midnight on a non-active network, gets the generic text naming the chain and
 * network.
 */
private fun noAddressReason(context: android.content.Context, ref: WalletAskRef): String = when {
    ref.chain == "midnight" && ref.network == MidnightNetworkConfig.ACTIVE.id ->
        context.getString(R.string.wal_ask_no_address_open)
    ref.chain == "cardano" -> context.getString(R.string.wal_ask_no_address_cardano)
    else -> context.getString(R.string.wal_ask_no_address_other, WalletAsks.chainName(ref.chain), WalletAsks.networkName(ref.network))
}
