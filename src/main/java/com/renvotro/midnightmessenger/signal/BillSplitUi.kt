package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.BillSplit
import com.renvotro.midnightmessenger.signalpilot.BillSplitRecord
import com.renvotro.midnightmessenger.signalpilot.ChatGroup
import com.renvotro.midnightmessenger.signalpilot.PaymentRequestRef
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import java.math.BigInteger
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/** Asset every split is requested in. */
private const val SPLIT_ASSET = "tNIGHT"

/** Create-bill flow: choose members, amount + note, equal or custom split,
 * then confirm the resulting requests before they are sent. */
@Composable
fun SplitBillDialog(group: ChatGroup, nameOf: (String) -> String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // When there is no own account id the dialog composes nothing and returns at once; onClose is
    // not called, so the caller's state that shows this dialog stays as it is.
    val me = SignalMessaging.myAccountId() ?: return
    // Members who may be asked to pay: the current account is removed and each remaining member
    // must pass SignalMessaging.canPay. The list is rebuilt only when a different group object is
    // passed.
    val eligible = remember(group) { group.members.filterNot { it == me }.filter(SignalMessaging::canPay) }
    // Every eligible member starts ticked. A member absent from this map, or mapped to false,
    // counts as not picked.
    val picked = remember(group) { mutableStateMapOf<String, Boolean>().apply { eligible.forEach { put(it, true) } } }
    // Custom amounts are raw text keyed by account id. The current account's own amount is stored
    // here under me as well.
    val customAmounts = remember(group) { mutableStateMapOf<String, String>() }
    var total by remember { mutableStateOf("") }
    // The note, error and busy flags are kept as MutableState objects, not only as delegated vars,
    // because sendSplitBill takes the holders themselves. Writes made through them in that
    // coroutine land in this composable's state.
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    var equal by remember { mutableStateOf(true) }
    var includeMe by remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Two-step flow: assemble, then a clear confirm summary before any sends.
    var planned by remember { mutableStateOf<List<BillSplit.Share>?>(null) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // Re-parsed on every recomposition from the current text; null whenever BillSplit.parseAmount
    // rejects the input, for example an empty field.
    val totalUnits = BillSplit.parseAmount(total)
    // Picked members in the order of the eligible list; plan() and the previews follow this order.
    val chosen = eligible.filter { picked[it] == true }

    // Checks the form and returns either a message to show or the planned shares. Each branch
    // leaves exactly one side of the pair non-null.
    fun plan(): Pair<String?, List<BillSplit.Share>?> {
        val units = totalUnits ?: return context.getString(R.string.compose_split_enter_total) to null
        if (chosen.isEmpty()) return context.getString(R.string.compose_split_choose_one) to null
        // Equal mode fails when BillSplit.requests yields nothing to send for the computed shares,
        // which the code reports as a total too small to split.
        if (equal) {
            val shares = BillSplit.equal(units, chosen, me, includeMe)
            if (BillSplit.requests(shares, me).isEmpty()) return context.getString(R.string.compose_split_too_small) to null
            return null to shares
        }
        // One parsed value per chosen member, at the same index as chosen; a blank or unparsable
        // field gives null.
        val parsed = chosen.map { BillSplit.parseAmount(customAmounts[it].orEmpty()) }
        // My own part is only read when includeMe is set. Otherwise it is null and added to the
        // list as a null element.
        val myPart = if (includeMe) BillSplit.parseAmount(customAmounts[me].orEmpty()) else null
        val remaining = BillSplit.remaining(units, parsed + myPart)
        // Checks run in this order: missing member amounts, then a missing own amount, then a sum
        // that does not match. Only the first failing check is reported.
        return when {
            parsed.any { it == null } -> context.getString(R.string.compose_split_enter_amounts) to null
            includeMe && myPart == null -> context.getString(R.string.compose_split_enter_own) to null
            // The sign of remaining picks the message. With total 10, members 3 and 4 and own 2,
            // remaining is 1 and the "left" text shows 1. With members 6 and 5 and own 2,
            // remaining is -1 and the "over" text shows the negated 1.
            remaining.signum() != 0 -> (
                if (remaining.signum() > 0) context.getString(R.string.compose_split_left, BillSplit.format(remaining), SPLIT_ASSET)
                else context.getString(R.string.compose_split_over, BillSplit.format(remaining.negate()), SPLIT_ASSET)
                ) to null
            else -> {
                // Every parsed value is non-null by this branch, so filterNotNull drops nothing
                // and zip keeps each id paired with its own amount.
                val customShares = chosen.zip(parsed.filterNotNull())
                    .map { (id, amount) -> BillSplit.Share(id, amount) }
                // My share, when included, goes first in the planned list, ahead of the members'
                // shares.
                val withMe = if (includeMe && myPart != null) listOf(BillSplit.Share(me, myPart)) else emptyList()
                null to (withMe + customShares)
            }
        }
    }

    // Copied to a local val so the null check below smart-casts. A null plan shows the editing
    // dialog; a non-null plan shows the confirm dialog.
    val current = planned
    if (current == null) {
        // The Review button runs plan() and stores both results. A failed check sets error and
        // leaves planned null; a passing check clears error and moves to the confirm step.
        AppAlertDialog(
            onDismissRequest = onClose,
            title = { Text(stringResource(R.string.compose_split_bill)) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 560.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Input is capped at 32 characters; whether it is a valid amount is judged
                    // only through BillSplit.parseAmount.
                    OutlinedTextField(
                        value = total,
                        onValueChange = { total = it.take(32) },
                        label = { Text(stringResource(R.string.compose_split_total)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    // Visible (disabled) asset picker: the split scope stays
                    // explicit in the UI, not only in code.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The split asset chip is always selected and its click does nothing. The
                        // second chip is disabled, so SPLIT_ASSET is the only choice.
                        FilterChip(selected = true, onClick = {}, label = { Text(SPLIT_ASSET) })
                        FilterChip(
                            selected = false,
                            onClick = {},
                            enabled = false,
                            label = { Text("tDUST") },
                        )
                    }
                    // The note is capped at 60 characters here and trimmed only when it is shown
                    // on the confirm step.
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it.take(60) },
                        label = { Text(stringResource(R.string.compose_split_note)) },
                        singleLine = true,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(
                            selected = equal,
                            onClick = { equal = true },
                            label = { Text(stringResource(R.string.compose_split_equal)) },
                        )
                        FilterChip(
                            selected = !equal,
                            onClick = { equal = false },
                            label = { Text(stringResource(R.string.compose_split_custom)) },
                        )
                    }
                    // The whole row toggles includeMe, so tapping the label works the same as
                    // tapping the checkbox.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.clickable { includeMe = !includeMe },
                    ) {
                        Checkbox(checked = includeMe, onCheckedChange = { includeMe = it })
                        Text(stringResource(R.string.compose_split_include_me))
                    }
                    // The own-amount field appears only in custom mode with includeMe set,
                    // matching the two conditions plan() uses to require myPart.
                    if (!equal && includeMe) {
                        OutlinedTextField(
                            value = customAmounts[me].orEmpty(),
                            onValueChange = { customAmounts[me] = it.take(32) },
                            label = { Text(stringResource(R.string.compose_split_status_yours)) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        )
                    }
                    // Shown when no member passes the eligibility filter; the Review button is
                    // disabled in the same case.
                    if (eligible.isEmpty()) {
                        Text(
                            stringResource(R.string.compose_split_no_one),
                            fontSize = AppType.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Equal shares preview live; custom-mode rows show entry fields.
                    val equalShares = if (equal && totalUnits != null && chosen.any()) {
                        // The live preview is computed only in equal mode with a parsable total
                        // and at least one picked member. Otherwise the map is empty and no
                        // amounts appear.
                        BillSplit.equal(totalUnits, chosen, me, includeMe)
                            .associate { it.accountId to it.units }
                    } else emptyMap()
                    eligible.forEach { id ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = picked[id] == true,
                                onCheckedChange = { picked[id] = it },
                            )
                            // The name takes the spare width so the amount text or entry field
                            // stays at the row's end.
                            Text(nameOf(id), modifier = Modifier.weight(1f))
                            if (picked[id] == true) {
                                if (equal) {
                                    // A picked member with no entry in the preview map shows no
                                    // amount.
                                    equalShares[id]?.let { units ->
                                        Text("${BillSplit.format(units)} $SPLIT_ASSET", fontSize = AppType.bodySmall)
                                    }
                                } else {
                                    // Custom entries are also capped at 32 characters; they are
                                    // parsed only when Review is pressed.
                                    OutlinedTextField(
                                        value = customAmounts[id].orEmpty(),
                                        onValueChange = { customAmounts[id] = it.take(32) },
                                        singleLine = true,
                                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                        modifier = Modifier.width(120.dp),
                                    )
                                }
                            }
                        }
                    }
                    // My share is shown only when the equal preview actually produced an entry for
                    // me.
                    if (equal && includeMe) {
                        equalShares[me]?.let { units ->
                            Text(
                                stringResource(R.string.compose_split_your_share, BillSplit.format(units), SPLIT_ASSET),
                                fontSize = AppType.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    Text(
                        stringResource(R.string.compose_split_privacy),
                        fontSize = AppType.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Bill Split is test-payment only.
                    Text(
                        stringResource(R.string.compose_split_test_only),
                        fontSize = AppType.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Holds the message from the last Review press and stays visible until the
                    // next press clears or replaces it.
                    error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = { plan().let { (e, p) -> error = e; planned = p } },
                    enabled = eligible.isNotEmpty(),
                ) {
                    Text(stringResource(R.string.compose_split_review))
                }
            },
            dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.action_cancel)) } },
        )
    } else {
        // Shares actually sent are BillSplit.requests of the plan. The title count and the
        // per-person lines use this list, while the own-share line below reads the full plan.
        val shares = BillSplit.requests(current, me)
        // Tapping outside returns to editing only while no send is running.
        AppAlertDialog(
            onDismissRequest = { if (!busy) planned = null },
            title = { Text(pluralStringResource(R.plurals.compose_split_send_count, shares.size, shares.size)) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 480.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // A non-blank trimmed note is appended after a middle dot; a blank note adds
                    // nothing.
                    val noteSuffix = note.trim().takeIf { it.isNotEmpty() }?.let { " \u00b7 $it" }.orEmpty()
                    Text(
                        stringResource(R.string.compose_split_total_line, BillSplit.format(totalUnits ?: BigInteger.ZERO), SPLIT_ASSET) + noteSuffix,
                        fontWeight = FontWeight.SemiBold,
                    )
                    shares.forEach { s ->
                        Text("${nameOf(s.accountId)}: ${BillSplit.format(s.units)} $SPLIT_ASSET", fontSize = AppType.bodyMedium)
                    }
                    // Reads the full plan rather than the request list, so my own part appears
                    // here when it was included.
                    current.firstOrNull { it.accountId == me }?.let { mine ->
                        Text(
                            stringResource(R.string.compose_split_you_line, BillSplit.format(mine.units), SPLIT_ASSET),
                            fontSize = AppType.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Text(
                        stringResource(R.string.compose_split_unshielded),
                        fontSize = AppType.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        busy = true
                        scope.launch {
                            // busy is set before launching, which disables this button and the
                            // Back button. The state holders are passed so the coroutine can
                            // report an error, clear busy or change the note.
                            sendSplitBill(shares, context, current, group, totalUnits, onClose, errorState, busyState, me, noteState)
                        }
                    },
                    enabled = !busy,
                ) {
                    // The label switches to the sending text for as long as busy is true.
                    Text(stringResource(if (busy) R.string.compose_sending else R.string.compose_split_send))
                }
            },
            dismissButton = {
                TextButton(onClick = { planned = null }, enabled = !busy) { Text(stringResource(R.string.action_back)) }
            },
        )
    }
}

/**
 * A share whose request was never sent has no payment to look up. Otherwise the payment is matched
 * by the debtor's account and the time the request was sent.
 */
private fun paidNote(entry: BillSplitRecord.Entry): PaymentRequestRef? =
    entry.requestSentAt?.let { SignalMessaging.paymentFor(entry.accountId, it) }

/** Recent bill cards for a group. */
@Composable
fun BillSplitBanner(groupId: String, revision: Int, nameOf: (String) -> String) {
    val context = LocalContext.current
    // Keyed on Unit, so the store is loaded once each time the banner enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) { BillSplitStore.load(context) }
    // Only this group's records are kept. The last three in store order are shown, last first.
    val cards = BillSplitStore.splits.collectAsState().value
        .filter { it.groupId == groupId }
        .takeLast(3)
        .asReversed()
    // The record whose card dialog is open, or null when none is open.
    var open by remember { mutableStateOf<BillSplitRecord?>(null) }
    cards.forEach { record ->
        val debtors = record.shares.filter { it.accountId != SignalMessaging.myAccountId() }
        // The paid count is cached per record id and revision, so a change in revision forces the
        // payment lookups to run again.
        val paid = remember(record.id, revision) { debtors.count { paidNote(it) != null } }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 2.dp)
                .clickable { open = record },
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.secondaryContainer,
        ) {
            // The note, when present, is shown after a middle dot; the banner also shows paid and
            // total debtor counts.
            Text(
                stringResource(
                    R.string.compose_split_banner,
                    record.note?.let { " \u00b7 $it" }.orEmpty(),
                    BillSplit.format(record.total),
                    record.asset,
                    paid,
                    debtors.size,
                ),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                fontSize = AppType.bodySmall,
            )
        }
    }
    // Closing the dialog clears open, which removes the dialog from composition.
    open?.let { BillSplitCardDialog(it, nameOf) { open = null } }
}

/** Receipt card for one split, with each share's request status. */
@Composable
private fun BillSplitCardDialog(
    record: BillSplitRecord,
    nameOf: (String) -> String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set when Remind is pressed and never reset here; the dialog closes once the resend finishes.
    var resending by remember { mutableStateOf(false) }
    // May be null; in that case no share matches the own-share status.
    val me = SignalMessaging.myAccountId()
    AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text("\uD83E\uDDFE ${record.note ?: stringResource(R.string.compose_split_bill)}") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Creation time is shown with a medium date and short time in the default locale.
                val stamp = DateFormat
                    .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(Date(record.createdAt))
                Text(
                    stringResource(R.string.compose_split_card_total, BillSplit.format(record.total), record.asset, stamp),
                    fontSize = AppType.bodySmall,
                )
                record.shares.forEach { share ->
                    val status = when {
                        share.accountId == me -> stringResource(R.string.compose_split_status_yours)
                        share.requestSentAt == null -> stringResource(R.string.compose_split_status_failed)
                        paidNote(share) != null -> stringResource(R.string.compose_split_status_paid)
                        else -> stringResource(R.string.compose_split_status_requested)
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        Text(nameOf(share.accountId), modifier = Modifier.weight(1f))
                        // Amounts here are in the record's own asset units, formatted the same way
                        // as in the banner.
                        Text("${BillSplit.format(share.units)} \u00B7 $status", fontSize = AppType.bodySmall)
                    }
                }
                Text(
                    stringResource(R.string.compose_split_paid_note),
                    fontSize = AppType.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onClose) { Text(stringResource(R.string.action_close)) }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    resending = true
                    scope.launch {
                        // The resend is awaited before the dialog closes, so the dialog stays open
                        // until resend returns.
                        BillSplitStore.resend(context, record)
                        onClose()
                    }
                },
                enabled = !resending,
            ) { Text(stringResource(R.string.compose_split_remind)) }
        },
    )
}
