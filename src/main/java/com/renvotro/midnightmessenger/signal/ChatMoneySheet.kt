/*
 * Shows the dialog for sending money to, or asking for money from, a one-to-one chat's peer. On
 * every recomposition, ChatMoney.planFor takes the chosen asset, privacy, amount and note, plus
 * the peer's address for the asset being paid and our own unshielded address. The resulting Plan
 * sets the confirm button's label and whether it is enabled, and decides what act does.
 * ReviewInWallet opens MidnightTestWalletActivity. AskForAddress and SendRequest send a chat
 * message in a coroutine and close only when no error comes back. A Blocked plan shows its reason
 * in red. busy disables both buttons and outside dismissal while a message is being sent.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.wallet.ChatMoney
import com.renvotro.midnightmessenger.wallet.MidnightNetworkConfig
import com.renvotro.midnightmessenger.wallet.MidnightTestWalletActivity
import com.renvotro.midnightmessenger.wallet.TestDollar
import kotlinx.coroutines.launch

/**
 * Send money to, or request it from, the person in a one-to-one chat. The rules are
 * [ChatMoney]'s: a send opens the wallet's review for their address (or asks them for one), a
 * request sends a payment request to be paid to our own address.
 */
@Composable
fun ChatMoneySheet(peerAccountId: String, mode: ChatMoney.Mode, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val network = MidnightNetworkConfig.ACTIVE.id
    // Remembered without a key, so the deployment is looked up once for the network active at
    // first composition.
    val deployment = remember { TestDollar.deployment(context, network) }
    // The offered assets depend on whether a TestDollar deployment exists on this network; with
    // none, ChatMoney.assets gets false.
    val options = remember(deployment) { ChatMoney.assets(deployment != null) }
    // start merges the saved privacy default with the options. asset and privacy are seeded from
    // it once, and after that they change only on taps.
    val start = remember(options) { ChatMoney.start(ChatMoneyPrefs.load(context), options) }
    var asset by remember { mutableStateOf(start.asset) }
    var privacy by remember { mutableStateOf(start.privacy) }
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Our own receiving address and theirs; a sponsored send is possible only when the sponsor answers.
    val own = remember { chatMoneySheetAddresses(context)?.optString("unshielded")?.ifEmpty { null } }
    // The peer's published Midnight wallets for this network, read once per peer.
    val theirs = remember(peerAccountId) { SignalMessaging.walletsOf(peerAccountId, "midnight", network) }
    // The sponsor state is read once; below, it only decides whether the own-fee notice shows on a
    // send.
    val sponsor = remember { chatMoneySheetSponsorState() }
    // first throws when no option carries the current asset. asset is set only from start or from
    // a tapped option.
    val option = options.first { it.asset == asset }
    // The address is chosen for the asset actually paid. payAsset combines the asset with the
    // chosen privacy, or with the option's default while privacy is still null, and with the
    // deployment's token id.
    val plan = ChatMoney.planFor(
        privacy, mode, option, amount, note,
        ChatMoney.pickAddress(ChatMoney.payAsset(asset, privacy ?: option.defaultPrivacy, deployment?.tokenId), theirs),
        own, tokenId = deployment?.tokenId,
    )

    // act works on the plan from the latest composition. The confirm button is disabled for
    // Blocked, so that branch does nothing.
    fun act() {
        when (val p = plan) {
            is ChatMoney.Plan.ReviewInWallet -> {
                val intent = Intent(context, MidnightTestWalletActivity::class.java).putExtra("payTo", p.address)
                // units, when present, goes to the wallet as a string extra; without it, only the
                // address is passed.
                p.units?.let { intent.putExtra("payAmount", it.toString()) }
                context.startActivity(intent)
                onClose()
            }
            is ChatMoney.Plan.AskForAddress -> {
                // busy is set before launching so the buttons lock while the message is out. error
                // takes the send call's result; a null result closes the sheet, anything else
                // stays shown.
                busy = true
                scope.launch {
                    error = SignalMessaging.sendWalletRequest(context, peerAccountId, "midnight", network)
                    busy = false
                    if (error == null) onClose()
                }
            }
            is ChatMoney.Plan.SendRequest -> {
                busy = true
                scope.launch {
                    // The request carries the amount's units as text, or null when the plan has
                    // none, together with the current time and the asset to be paid in.
                    error = SignalMessaging.sendPaymentRequest(
                        context, peerAccountId, p.units?.toString(), System.currentTimeMillis(), p.payAsset,
                    )
                    busy = false
                    if (error == null) onClose()
                }
            }
            is ChatMoney.Plan.Blocked -> Unit
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text(stringResource(if (mode == ChatMoney.Mode.SEND) R.string.chat_money_send else R.string.chat_money_request)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    options.forEach { o ->
                        FilterChip(
                            selected = o.asset == asset,
                            enabled = o.enabled,
                            onClick = { asset = o.asset; privacy = ChatMoney.start(ChatMoneyPrefs.load(context), listOf(o)).privacy },
                            label = { Text(ChatMoney.symbol(o.asset)) },
                        )
                    }
                }
                // Privacy chips appear only when the option offers more than one choice; otherwise
                // privacy keeps whatever start gave it.
                if (option.privacyChoices.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    option.privacyChoices.forEach { p ->
                        FilterChip(
                            selected = privacy == p,
                            // The pick is kept as the default the next payment starts with.
                            onClick = {
                                privacy = p
                                ChatMoneyPrefs.save(context, if (p == ChatMoney.Privacy.PRIVATE) ChatMoney.PrivacyDefault.ALWAYS_PRIVATE else ChatMoney.PrivacyDefault.PUBLIC)
                            },
                            label = { Text(stringResource(if (p == ChatMoney.Privacy.PRIVATE) R.string.chat_money_private else R.string.chat_money_public)) },
                        )
                    }
                }
                OutlinedTextField(
                    value = amount,
                    onValueChange = { amount = it.take(20) },
                    label = { Text(stringResource(R.string.chat_money_amount, ChatMoney.symbol(asset))) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A preset chip fills the amount field and shows as selected only while the
                    // field's text equals the preset exactly.
                    ChatMoney.PRESETS.forEach { preset ->
                        FilterChip(selected = amount == preset, onClick = { amount = preset }, label = { Text(preset) })
                    }
                }
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it.take(ChatMoney.NOTE_MAX) },
                    label = { Text(stringResource(R.string.chat_money_note)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The notice appears only for sends, and only when the sponsor state is anything
                // other than READY.
                if (mode == ChatMoney.Mode.SEND && sponsor != com.renvotro.midnightmessenger.wallet.SponsorGate.State.READY) {
                    Text(stringResource(R.string.chat_money_own_fee), style = MaterialTheme.typography.bodySmall)
                }
                val why = (plan as? ChatMoney.Plan.Blocked)?.why
                // An error from the last send attempt takes precedence over the plan's blocked
                // reason. The when covers all four Why values.
                val say = error ?: why?.let {
                    stringResource(
                        when (it) {
                            ChatMoney.Why.ASSET_UNAVAILABLE -> R.string.chat_money_asset_unavailable
                            ChatMoney.Why.BAD_AMOUNT -> R.string.chat_money_bad_amount
                            ChatMoney.Why.NO_OWN_ADDRESS -> R.string.chat_money_no_own_address
                            ChatMoney.Why.CHOOSE_PRIVACY -> R.string.chat_money_choose_privacy
                        },
                    )
                }
                say?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy && plan !is ChatMoney.Plan.Blocked, onClick = ::act) {
                // AskForAddress gets the ask-address label and SendRequest the request label.
                // Every other plan, Blocked included, gets the send label.
                Text(
                    stringResource(
                        when (plan) {
                            is ChatMoney.Plan.AskForAddress -> R.string.chat_money_ask_address
                            is ChatMoney.Plan.SendRequest -> R.string.chat_money_request
                            else -> R.string.chat_money_send
                        },
                    ),
                )
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onClose) { Text(stringResource(R.string.action_cancel)) } },
    )
}
