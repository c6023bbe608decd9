/*
 * Renders a simple tNIGHT wallet in Compose. It has shared label lambdas for titles and buttons,
 * the EasyWallet screen, and a private notice card. EasyWallet reads everything from the host's
 * EasyWalletState and sends every user choice back through EasyWalletActions callbacks. Local
 * state picks one of four pages and, on the send page, one of three steps; the recipient and text
 * fields carry over from step to step. QuickWallet decides the setup line, notice, backup reminder
 * and faucet control, and CardanoAmounts parses and formats amounts.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

/** Back-arrow icon; the auto-mirrored arrow flips in right-to-left layouts. */
internal val backArrowIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
        androidx.compose.ui.res.stringResource(R.string.action_back),
    )
}

/** Shared labels for the simple-wallet flow. */
internal val appTitleText: @Composable () -> Unit = { Text("tNIGHT") }

/** Faucet action label. */
internal val faucetText: @Composable () -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_faucet))
}

// --- Button-content slots (RowScope) used by the wallet screens. ---
internal val doneButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_done)) }
/**
 * The AMOUNT step uses this slot; the REVIEW step uses changeTextButtonLabel, which shows the same
 * string resource.
 */
internal val changeTextButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_change)) }
/**
 * Shown on the retry button when the faucet result is NOT_YET; notice cards use
 * tryAgainOutlinedButtonLabel instead.
 */
internal val tryAgainOutlinedButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_try_again)) }
internal val askChatOutlinedButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_ask_chat)) }
/**
 * The icon has no content description because the text beside it already names the action, and
 * maxLines = 1 keeps the label on one line in a narrow button.
 */
internal val shareButtonContent: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Share, null, Modifier.size(20.dp))
    Spacer(Modifier.size(8.dp))
    Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_share), maxLines = 1)
}
/** Biometric-confirm button content. */
internal val confirmFingerprintButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Fingerprint, null, Modifier.size(22.dp))
    Spacer(Modifier.size(8.dp))
    Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_confirm))
}
internal val changeTextButtonLabel: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_change)) }
/**
 * Label for the button that leaves the receive page for home.
 */
internal val backOutlinedButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_g_back)) }
/**
 * Label for the receive page's button that sends a payment request to the selected contact.
 */
internal val askSendButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_ask_send)) }
internal val openButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_tm_open)) }
internal val cancelTextButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.action_cancel)) }
internal val tryAgainOutlinedButtonLabel: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_try_again)) }
/** "More options" label, for a text button and for outlined buttons. */
internal val quickMoreTextButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_quick_more)) }
/**
 * Used by notice cards whose action is a NoticeCardMoreAction.
 */
internal val quickMoreOutlinedButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_quick_more)) }
/**
 * Used by notice cards whose action is a NoticeCardMoreActionAlt.
 */
internal val quickMoreOutlinedButtonLabel: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_quick_more)) }
/**
 * Shared by the Next buttons of the WHO and AMOUNT steps.
 */
internal val nextButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_next)) }
internal val laterTextButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_later)) }
internal val howOutlinedButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_how_button)) }
internal val backupButtonText: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_backup_button)) }
/** Faucet button label in the title-medium style. */
internal val faucetButtonText: @Composable RowScope.() -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_faucet),
        style = MaterialTheme.typography.titleMedium)
}
internal val faucetButtonLabel: @Composable RowScope.() -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_faucet)) }
internal val appTitleLabel: @Composable () -> Unit = { Text("tNIGHT") }
internal val emptyComposable: @Composable () -> Unit = {}
/**
 * Label for the receive page's request-amount field, which is separate from the send amount.
 */
internal val askAmountText: @Composable () -> Unit = { Text(androidx.compose.ui.res.stringResource(R.string.wal_easy_ask_amount)) }

/**
 * The simple tNIGHT wallet: home (balance, one notice, send and receive), a send in three steps
 * (who, amount, review), receive (share the address or ask a contact to pay) and a short guide.
 * The host hands in what it knows as [state] and does the work through [actions].
 */
@Composable
fun EasyWallet(state: EasyWalletState, actions: EasyWalletActions) {
    // Saveable, so the open page survives configuration changes; it starts at HOME.
    var page by rememberSaveable { mutableStateOf(EasyPage.HOME) }
    // The send step, also saveable; each Send tap on home resets it to WHO.
    var step by rememberSaveable { mutableStateOf(SendStep.WHO) }
    // The chosen recipient. It uses plain remember, so it is lost when the activity is recreated.
    // A confirm does not clear it; the next pick overwrites it.
    var to by remember { mutableStateOf<PickedRecipient?>(null) }
    // The raw address text from the WHO field. onValueChange cuts it to 300 characters.
    var typed by remember { mutableStateOf("") }
    // The send amount as typed, cut to 24 characters. It is parsed again on every recomposition.
    var amount by remember { mutableStateOf("") }
    // Raw text of the request amount on the receive page, also cut to 24 characters.
    var askAmount by remember { mutableStateOf("") }
    // The contact picked by a chip on the receive page. Chips compare against it by id, not by
    // object.
    var asking by remember { mutableStateOf<EasyPerson?>(null) }
    // Saveable flag passed to QuickWallet.backupReminder. Tapping Later sets it, and nothing in
    // this screen resets it.
    var reminderDismissed by rememberSaveable { mutableStateOf(false) }
    // Time in milliseconds of the last faucet tap, null until the first one. QuickWallet.testMoney
    // compares it with the current time.
    var faucetAt by rememberSaveable { mutableStateOf<Long?>(null) }
    // A recipient from the host's scanner or username sheet moves the send on to the amount.
    LaunchedEffect(state.pickedToken) {
        // Keyed on pickedToken rather than on picked, so picking the same recipient again still
        // fires as long as the token changes. For example, going from 1 to 2 with an unchanged
        // recipient moves to AMOUNT again.
        val picked = state.picked ?: return@LaunchedEffect
        // The effect also runs on the first composition, and a token of 0 leaves the page
        // untouched.
        if (state.pickedToken == 0) return@LaunchedEffect
        to = picked
        page = EasyPage.SEND
        step = SendStep.AMOUNT
    }
    // Null when the trimmed text does not parse. Later lines treat null as "no valid amount".
    val units = CardanoAmounts.parse(amount.trim())
    // The `== true` turns a missing recipient (a null check result) into false. One value gates
    // both the AMOUNT Next button and the REVIEW confirm button, so a balance change during review
    // can disable the confirm.
    val reviewable = QuickWallet.canReview(state.view, to?.let { actions.addressOk(it.address) } == true, units, state.night)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // On home, back leaves the wallet through the host. On any other page it only returns home
        // and leaves step and the fields as they are.
        IconButton(onClick = { if (page == EasyPage.HOME) actions.back() else page = EasyPage.HOME }, content = backArrowIcon)
        ProvideTextStyle(MaterialTheme.typography.headlineSmall, appTitleText)
    }
    // A host message appears above every page, not only on home.
    state.hostMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    when (page) {
        EasyPage.HOME -> {
            // The balance shows a dash until the host reports one.
            Text(
                (state.night?.let(CardanoAmounts::display) ?: "—") + " tNIGHT",
                style = MaterialTheme.typography.displaySmall,
            )
            // QuickWallet.easy derives both the setup stage and the single notice from the same
            // view.
            val easy = QuickWallet.easy(state.view)
            when (easy.setup) {
                QuickWallet.Setup.GETTING_READY -> Text("Getting your wallet ready…")
                // The percentage is added only when known; for example, 40 gives "Setting up
                // private payments · 40%", and null gives a trailing ellipsis.
                QuickWallet.Setup.FINISHING -> Text(
                    "Setting up private payments" + (state.view.privatePercent?.let { " · $it%" } ?: "…"),
                    style = MaterialTheme.typography.bodySmall,
                )
                QuickWallet.Setup.READY -> Unit
            }
            EasyNotice(easy.notice, actions)
            // The reminder depends on backup status, balance and the local dismissal; its Later
            // button hides it for this saved state only.
            if (QuickWallet.backupReminder(state.backedUp, state.night, reminderDismissed)) {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Back up your 24 words before you add more.")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(EasyHomeBackupAction(actions), content = backupButtonText)
                            TextButton({ reminderDismissed = true }, content = laterTextButtonText)
                        }
                    }
                }
            }
            // The tap time is stored before the faucet call, so the next recomposition hands it to
            // testMoney.
            val getTestMoney = { faucetAt = System.currentTimeMillis(); actions.faucet() }
            // The current time is read during composition and no timer forces a refresh. The
            // chosen case changes only when something else causes a recomposition.
            when (QuickWallet.testMoney(state.night, faucetAt, System.currentTimeMillis())) {
                QuickWallet.TestMoney.BUTTON -> OutlinedButton(getTestMoney, Modifier.fillMaxWidth(), content = faucetButtonText)
                QuickWallet.TestMoney.WAITING -> Text("Test tokens can take a few minutes to arrive.", style = MaterialTheme.typography.bodySmall)
                QuickWallet.TestMoney.NOT_YET -> {
                    Text("No test tokens have arrived yet.", style = MaterialTheme.typography.bodySmall)
                    OutlinedButton(getTestMoney, content = tryAgainOutlinedButtonText)
                }
                // Once tokens have arrived, the faucet stays reachable as a smaller text button.
                QuickWallet.TestMoney.MORE -> TextButton(getTestMoney) { faucetText() }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Send is disabled until the host reports the runtime ready, and it always
                // restarts the flow at WHO.
                Button({ page = EasyPage.SEND; step = SendStep.WHO }, Modifier.weight(1f), enabled = state.runtimeReady, content = sendButtonText)
                OutlinedButton({ page = EasyPage.RECEIVE }, Modifier.weight(1f), content = receiveButtonText)
            }
            OutlinedButton({ page = EasyPage.GUIDE }, Modifier.fillMaxWidth(), content = howOutlinedButtonText)
            TextButton(actions::more, content = quickMoreTextButtonText)
        }
        EasyPage.SEND -> {
            when (step) {
                SendStep.WHO -> {
                    Text("Who are you paying?", style = MaterialTheme.typography.titleMedium)
                    // Contacts with no address are skipped. The button is shown disabled when the
                    // host rejects the address.
                    state.payPeople.forEach { person ->
                        val address = person.address ?: return@forEach
                        OutlinedButton({
                            // The stored address goes through the host's parser like typed input,
                            // and the contact's name is kept as the display name.
                            to = actions.parse(address).let { PickedRecipient(it.chain, it.network, it.address, person.name) }
                            step = SendStep.AMOUNT
                        }, Modifier.fillMaxWidth(), enabled = actions.addressOk(address)) { Text(person.name) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Scanner and username results come back through state.picked and
                        // pickedToken, and are handled by the effect above.
                        OutlinedButton(actions::scan, Modifier.weight(1f), content = scanLabel)
                        OutlinedButton(actions::findUsername, Modifier.weight(1f), content = usernameLabel)
                    }
                    OutlinedTextField(
                        typed, { typed = it.take(300) }, Modifier.fillMaxWidth(),
                        label = ComposableSingletonsMidnightTestWalletActivityKt.recipientAddressLambda, singleLine = true,
                    )
                    // An address that fails addressOk leaves the step on WHO and shows no message
                    // here.
                    Button({
                        val picked = actions.parse(typed)
                        if (actions.addressOk(picked.address)) {
                            to = picked
                            step = SendStep.AMOUNT
                        }
                    }, enabled = typed.isNotBlank(), content = nextButtonText)
                }
                SendStep.AMOUNT -> {
                    // When no recipient is set, no summary is drawn, but the amount field still
                    // shows.
                    to?.let { RecipientSummary(it.chain, it.network, it.address, it.who) }
                    TextButton({ step = SendStep.WHO }, content = changeTextButtonText)
                    OutlinedTextField(
                        amount, { amount = it.take(24) }, Modifier.fillMaxWidth(),
                        label = ComposableSingletonsMidnightTestWalletActivityKt.amountTnightLambda, singleLine = true,
                    )
                    // Reaching REVIEW needs the same reviewable check that later enables the
                    // confirm.
                    Button({ step = SendStep.REVIEW }, enabled = reviewable, content = nextButtonText)
                }
                SendStep.REVIEW -> {
                    // Copied into a local val so the smart cast works; `to` is a delegated var.
                    val recipient = to
                    if (recipient == null || units == null) {
                        // If the recipient or amount is gone, for example after the amount was
                        // cleared, composition sends the flow back to WHO.
                        step = SendStep.WHO
                    } else {
                        // The same formatted string appears in the title and is passed to confirm
                        // as the label of the payment.
                        val shown = CardanoAmounts.display(units) + " tNIGHT"
                        Text("Send $shown", style = MaterialTheme.typography.titleMedium)
                        RecipientSummary(recipient.chain, recipient.network, recipient.address, recipient.who)
                        Text("Your Loft pays the fee.", style = MaterialTheme.typography.bodySmall)
                        TextButton({ step = SendStep.AMOUNT }, content = changeTextButtonLabel)
                        Button({
                            // After handing off to the host, only the amount is cleared. The
                            // recipient and typed text stay, and the screen returns home.
                            actions.confirm(recipient.address, units, shown)
                            amount = ""
                            step = SendStep.WHO
                            page = EasyPage.HOME
                        }, Modifier.fillMaxWidth(), enabled = reviewable, content = confirmFingerprintButtonContent)
                    }
                }
            }
            // Cancel sits below every step and resets the step, so the next Send starts at WHO.
            TextButton({ page = EasyPage.HOME; step = SendStep.WHO }, content = cancelTextButtonText)
        }
        EasyPage.RECEIVE -> {
            Text("Your tNIGHT address", style = MaterialTheme.typography.titleMedium)
            // Without an address, the share and copy buttons are not drawn.
            val address = state.publicAddress
            if (address == null) {
                Text("Your address appears once the wallet is ready.", style = MaterialTheme.typography.bodySmall)
            } else {
                Text(address, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Share sends the payment QR content when the host provides one; otherwise it
                    // sends the plain address.
                    Button({ actions.share(state.payQr ?: address) }, content = shareButtonContent)
                    OutlinedButton({ actions.copy(address) }, content = ComposableSingletonsMidnightTestWalletActivityKt.copyTextButtonLambda)
                }
            }
            Text("Or ask a contact who shared a wallet to pay you.", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(askAmount, { askAmount = it.take(24) }, Modifier.fillMaxWidth(), label = askAmountText, singleLine = true)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a chip selects that contact; tapping it again does not deselect it.
                state.askPeople.forEach { person ->
                    FilterChip(asking?.id == person.id, { asking = person }, label = { Text(person.name) })
                }
            }
            // The request amount goes through the same parser as the send amount. Unparseable text
            // disables the button below.
            val askUnits = CardanoAmounts.parse(askAmount.trim())
            // Enabled only when a contact is chosen and the amount parses; the nested lets repeat
            // that check inside the click.
            Button({ asking?.let { person -> askUnits?.let { actions.ask(person, it) } } }, enabled = asking != null && askUnits != null, content = askSendButtonText)
            // The host's reply to a request is shown under the button.
            state.askMessage?.let { Text(it) }
            // Returning home keeps the request text and the chosen contact.
            OutlinedButton({ page = EasyPage.HOME }, content = backOutlinedButtonText)
        }
        EasyPage.GUIDE -> {
            Text("How it works", style = MaterialTheme.typography.titleMedium)
            listOf(
                "tNIGHT is the test network's token. It has no value, and the faucet gives it for free.",
                "Each payment needs a small fee in DUST. In this simple wallet your Loft covers it; More options can pay it from your own DUST.",
                "Your 24 words restore this wallet on any phone. Back them up and keep them offline.",
            ).forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
            Button({ page = EasyPage.HOME }, content = doneButtonText)
        }
    }
}

/** The one notice the home page shows, with the action that can change it. */
@Composable
private fun EasyNotice(notice: QuickWallet.Notice, actions: EasyWalletActions) {
    // Each notice maps to a text and an optional click object. NONE returns before any card is
    // drawn, so home shows nothing for it.
    val (text, action) = when (notice) {
        QuickWallet.Notice.NONE -> return
        QuickWallet.Notice.GETTING_READY -> "Your wallet is syncing with the test network." to null
        QuickWallet.Notice.NO_MONEY -> "You have no tNIGHT yet. Get free test tokens first." to null
        QuickWallet.Notice.NO_LOFT_FEES -> "Quick sends need your Loft to cover the fee, and it is off. More options can pay from your own DUST." to NoticeCardMoreAction(actions)
        QuickWallet.Notice.LOFT_BUSY -> "Your Loft can't cover a fee right now." to NoticeCardCheckAgainAction(actions)
        QuickWallet.Notice.SENDING -> "Sending…" to null
        QuickWallet.Notice.SENT -> "Sent." to null
        QuickWallet.Notice.CONFIRMED -> "Sent and confirmed." to null
        QuickWallet.Notice.LOFT_COULD_NOT_PAY -> "Your Loft couldn't pay the fee; nothing was sent. More options can pay it from your own DUST." to NoticeCardMoreActionAlt(actions)
        QuickWallet.Notice.UNSURE -> "Not sure it went through. Check before sending again." to NoticeCardCheckAgainAction(actions)
        QuickWallet.Notice.FAILED -> "The payment failed. Nothing was sent." to NoticeCardCheckAgainAction(actions)
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text)
            // The click object's class picks the button label. A null action falls through to
            // else, so the card shows only text.
            when (action) {
                is NoticeCardCheckAgainAction -> OutlinedButton(action, content = tryAgainOutlinedButtonLabel)
                is NoticeCardMoreAction -> OutlinedButton(action, content = quickMoreOutlinedButtonText)
                is NoticeCardMoreActionAlt -> OutlinedButton(action, content = quickMoreOutlinedButtonLabel)
                else -> Unit
            }
        }
    }
}
