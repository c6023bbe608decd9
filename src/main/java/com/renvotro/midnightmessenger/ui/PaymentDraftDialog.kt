/*
 * Walks the user through three steps (recipient, amount, then a read-only review), with one step
 * counter choosing the title, body and button labels. Address, name and amount live in remembered
 * state, and every edit goes through editDraft, which clamps lengths and reports the whole draft
 * to onEdit. The confirm button is enabled only when the current step's input passes its check. On
 * the last step it hands the parsed amount to onReviewFees, or closes when that callback is
 * absent. Choosing a contact or scanning a code opens a side dialog that fills in the recipient.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.bloxbean.cardano.client.address.Address
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.wallet.CardanoAmounts
import com.renvotro.midnightmessenger.wallet.PaymentReviewDraft
import com.renvotro.midnightmessenger.wallet.WalletAddresses
import java.math.BigInteger

/**
 * The initial draft seeds the fields only on first composition, because remember ignores later
 * changes to it.
 */
@Composable
fun PaymentDraftDialog(
    onClose: () -> Unit,
    onReviewFees: ((address: String, lovelace: BigInteger) -> Unit)? = null,
    initial: PaymentReviewDraft = PaymentReviewDraft(),
    onEdit: (PaymentReviewDraft) -> Unit = {},
) {
    val address = remember { mutableStateOf(initial.address) }
    val name = remember { mutableStateOf(initial.name) }
    val amount = remember { mutableStateOf(initial.amount) }
    // 0 is the recipient page and 1 the amount page; the confirm button stops incrementing at 2,
    // which is the review page.
    val step = remember { mutableIntStateOf(0) }
    val showPeople = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    val recipientLabel = stringResource(R.string.wal_draft_wallet_recipient)

    // Jumps back to the top whenever the step changes, so a new page never opens scrolled partway
    // down from the previous one.
    LaunchedEffect(step.intValue) { scroll.scrollTo(0) }

    // Recomputed only when the address text changes; runCatching turns an exception thrown while
    // building Address into false, so malformed text disables Continue instead of crashing.
    val addressOk = remember(address.value) {
        WalletAddresses.valid("USDCx", address.value) &&
            runCatching { Address(address.value).isPubKeyHashInPaymentPart() }.getOrDefault(false)
    }
    // Null means the text did not parse; both the step-1 Continue check and the fee callback
    // require a non-null value.
    val parsedAmount = remember(amount.value) { CardanoAmounts.parse(amount.value) }

    // Choosing a contact replaces the address and the name together, then closes the picker.
    if (showPeople.value) ApprovedPeopleDialog("USDCx", { contact ->
        editDraft(onEdit, address, name, amount, newAddress = contact.address, newName = contact.name)
        showPeople.value = false
    }, { showPeople.value = false })
    // A scanned address clears the name, so a contact name picked earlier never stays next to a
    // different address.
    if (showScanner.value) WalletQrScanner("USDCx", { scanned ->
        editDraft(onEdit, address, name, amount, newAddress = scanned, newName = "")
        showScanner.value = false
    }, { showScanner.value = false })

    AppAlertDialog(onClose, {
        // Steps 0 and 1 advance. On step 2, onReviewFees gets the raw address text and the parsed
        // amount, and the dialog is left open; without that callback it closes.
        TextButton(onClick = {
            if (step.intValue < 2) step.intValue += 1
            else if (onReviewFees != null && parsedAmount != null) onReviewFees(address.value, parsedAmount)
            else onClose()
        }, enabled = when (step.intValue) {
            0 -> addressOk
            1 -> parsedAmount != null
            else -> true
        }) {
            Text(stringResource(when (step.intValue) { 0 -> R.string.action_continue; 1 -> R.string.wal_draft_review; else -> if (onReviewFees == null) R.string.action_done else R.string.wal_draft_review_network_check }))
        }
    }, dismissButton = {
        TextButton(onClick = { if (step.intValue > 0) step.intValue -= 1 else onClose() }) {
            // Back only decrements the step, so values typed on later pages stay in state and
            // reappear when moving forward again.
            Text(stringResource(if (step.intValue > 0) R.string.action_back else R.string.action_cancel))
        }
    }, title = {
        Text(stringResource(when (step.intValue) { 0 -> R.string.wal_draft_title_who; 1 -> R.string.wal_draft_title_amount; else -> R.string.wal_draft_title_review }))
    }, text = {
        Column(Modifier.heightIn(max = 460.dp).verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.wal_draft_local_note), style = MaterialTheme.typography.labelLarge)
            when (step.intValue) {
                0 -> {
                    MidnightButton({ showPeople.value = true }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.wal_choose_known_person)) }
                    OutlinedButton({ showScanner.value = true }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.wal_scan_address)) }
                    if (name.value.isNotBlank()) Text(name.value, style = MaterialTheme.typography.titleMedium)
                    // Typing trims whitespace and clears the contact name. The error state waits
                    // for non-empty text, so an untouched field is not flagged.
                    OutlinedTextField(address.value, { editDraft(onEdit, address, name, amount, newAddress = it.trim(), newName = "") }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.wal_recipient_address)) }, isError = address.value.isNotEmpty() && !addressOk)
                    if (address.value.isNotEmpty() && !addressOk) Text(stringResource(R.string.wal_draft_address_invalid), color = MaterialTheme.colorScheme.error)
                    Text(stringResource(R.string.wal_draft_public_note), style = MaterialTheme.typography.bodySmall)
                }
                1 -> {
                    Text(name.value.ifBlank { recipientLabel }, style = MaterialTheme.typography.titleMedium)
                    // Shows the first 14 and last 8 characters. For example, a 20-character
                    // address shows characters 1 to 14, then an ellipsis, then characters 13 to
                    // 20, so the two parts overlap.
                    Text(address.value.take(14) + "…" + address.value.takeLast(8), style = MaterialTheme.typography.bodySmall)
                    // Only newAmount is passed, so editing the amount leaves the address and name
                    // as they are.
                    OutlinedTextField(amount.value, { editDraft(onEdit, address, name, amount, newAmount = it) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.wal_draft_token_amount, "USDCx")) }, isError = amount.value.isNotEmpty() && parsedAmount == null, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                    if (amount.value.isNotEmpty() && parsedAmount == null) Text(stringResource(R.string.wal_draft_amount_invalid), color = MaterialTheme.colorScheme.error)
                    Text(stringResource(R.string.wal_draft_ada_note), style = MaterialTheme.typography.bodySmall)
                }
                else -> {
                    // orEmpty keeps the headline from printing "null" if the amount stops parsing;
                    // step 1 normally rules this out.
                    val shown = parsedAmount?.let(CardanoAmounts::display).orEmpty()
                    Text("$shown USDCx", style = MaterialTheme.typography.headlineSmall)
                    Text(name.value.ifBlank { recipientLabel }, style = MaterialTheme.typography.titleMedium)
                    Text(address.value, style = MaterialTheme.typography.bodyMedium)
                    Text(stringResource(R.string.wal_cardano_mainnet_public), style = MaterialTheme.typography.labelLarge)
                    HorizontalDivider()
                    // The fee text depends only on whether the caller supplied onReviewFees, not
                    // on the amount or address.
                    Text(stringResource(if (onReviewFees == null) R.string.wal_draft_fee_unavailable else R.string.wal_draft_fee_next))
                    Text(stringResource(R.string.wal_draft_not_signed), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    })
}

// Updates the given fields (others keep their value), clamps their lengths and reports the new draft.
private fun editDraft(
    onEdit: (PaymentReviewDraft) -> Unit,
    address: MutableState<String>,
    name: MutableState<String>,
    amount: MutableState<String>,
    newAddress: String? = null,
    newName: String? = null,
    newAmount: String? = null,
) {
    // A null argument keeps the current value. Longer text is cut without notice, so a pasted
    // 310-character address keeps its first 300.
    address.value = (newAddress ?: address.value).take(300)
    name.value = (newName ?: name.value).take(200)
    amount.value = (newAmount ?: amount.value).take(22)
    // onEdit gets the values after clamping, so the caller's draft matches what the fields show.
    onEdit(PaymentReviewDraft(address.value, name.value, amount.value))
}
