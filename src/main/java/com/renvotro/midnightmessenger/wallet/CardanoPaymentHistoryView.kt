/*
 * Renders locally saved Cardano payment records as a filterable list of cards, ten per page. The
 * first overload holds the chosen filter and page index. It filters the records through
 * CardanoPaymentHistory.rows, cuts out the current page and packs it into a CardanoHistoryPage.
 * The second overload draws that model and reports every filter or page change back through
 * onNavigate. Status checks and draft reuse go out through the caller's callbacks, and while busy
 * is true those actions and all navigation are disabled.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigInteger
import java.text.DateFormat
import java.util.Date

/**
 * Stateful entry point: it owns filter and page state, so callers only supply records, the busy
 * flag and the two action callbacks.
 */
@Composable
fun CardanoPaymentHistoryView(
    records: List<PaymentRecord>,
    busy: Boolean,
    onStatus: (PaymentRecord) -> Unit,
    onUseDraft: (PaymentRecord) -> Unit,
) {
    var filter by remember { mutableStateOf(CardanoHistoryFilter.ALL) }
    // Keyed on records and filter, so a new record list or another filter starts a fresh state at
    // page 0.
    var page by remember(records, filter) { mutableIntStateOf(0) }
    val rows = remember(records, filter) { CardanoPaymentHistory.rows(records, filter) }
    // Page index 2 drops 20 rows and keeps rows 20 to 29; an index past the end gives an empty
    // list.
    val pageRows = rows.drop(page * 10).take(10)

    val model = CardanoHistoryPage(
        records = pageRows,
        total = rows.size,
        attention = records.count(CardanoPaymentHistory::needsAttention),
        page = page,
        filter = filter,
    )

    CardanoPaymentHistoryView(
        page = model,
        busy = busy,
        onNavigate = { nextFilter, nextPage -> filter = nextFilter; page = nextPage },
        onStatus = onStatus,
        onUseDraft = onUseDraft,
    )
}

/**
 * Stateless overload: it keeps no filter or page state of its own and only calls onNavigate with
 * the requested filter and page.
 */
@Composable
fun CardanoPaymentHistoryView(
    page: CardanoHistoryPage,
    busy: Boolean,
    onNavigate: (CardanoHistoryFilter, Int) -> Unit,
    onStatus: (PaymentRecord) -> Unit,
    onUseDraft: (PaymentRecord) -> Unit,
) {
    val filter = page.filter
    val pageModel = page.page
    val attention = page.attention
    val statusLabel = remember { BringIntoViewRequester() }
    // Runs on first show and whenever the page index or filter changes, scrolling the heading into
    // view so a new page starts at its top.
    LaunchedEffect(pageModel, filter) { statusLabel.bringIntoView() }
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Saved payments", style = MaterialTheme.typography.titleMedium, modifier = Modifier.bringIntoViewRequester(statusLabel))
        // Shown only when at least one record needs attention; tapping it switches to the
        // ATTENTION filter at page 0.
        if (attention > 0) TextButton(
            onClick = { onNavigate(CardanoHistoryFilter.ATTENTION, 0) },
            enabled = !busy,
            content = { Text("$attention need a status check") },
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per filter entry; picking any chip, including the current one, asks for
            // page 0 of that filter.
            CardanoHistoryFilter.entries.forEach { option ->
                FilterChip(
                    selected = filter == option,
                    onClick = { onNavigate(option, 0) },
                    label = { Text(option.label) },
                    enabled = !busy,
                )
            }
        }
        // The message depends on whether ALL is selected, so an empty filtered view is not read as
        // an empty history.
        if (page.records.isEmpty()) {
            Text(
                if (filter == CardanoHistoryFilter.ALL) "No saved payment reviews yet." else "No payments in this view.",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        page.records.forEach { record ->
            key(record.wallet, record.hash) {
                /**
                 * Keyed on the record as well, so a changed record value collapses its details
                 * again.
                 */
                var details by remember(record) { mutableStateOf(false) }
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The stored amount is turned into a BigInteger and then formatted by
                        // CardanoAmounts.display.
                        Text(
                            "${CardanoAmounts.display(BigInteger(record.amount))} USDCx",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(CardanoPaymentHistory.status(record), style = MaterialTheme.typography.labelLarge)
                        // Uses the device's default locale with short date and time styles;
                        // reviewedAt is taken as epoch milliseconds.
                        Text(
                            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                                .format(Date(record.reviewedAt)),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (CardanoPaymentHistory.canCheck(record)) TextButton(
                            onClick = { onStatus(record) },
                            enabled = !busy,
                            content = { Text("Check status") },
                        )
                        // Not tied to busy, because it only toggles this card's local details
                        // state.
                        TextButton(
                            onClick = { details = !details },
                            content = { Text(if (details) "Hide payment details" else "Payment details") },
                        )
                        if (details) {
                            Text("Recipient", style = MaterialTheme.typography.labelMedium)
                            Text(record.recipient, style = MaterialTheme.typography.bodySmall)
                            Text(
                                "Fee at review: ${CardanoAmounts.display(BigInteger(record.fee))} ADA",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Reuse is offered only for records still at the REVIEWED stage.
                            if (record.stage == PaymentStage.REVIEWED) TextButton(
                                onClick = { onUseDraft(record) },
                                enabled = !busy,
                                content = { Text("Use unchanged terms") },
                            )
                            Text(
                                "Saved locally. A provider report is historical; check status for a fresh result.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
        if (page.pages > 1) {
            // The page index is zero-based, so index 0 of 3 pages reads "Page 1 of 3".
            Text(
                "Page ${pageModel + 1} of ${page.pages} · ${page.total} saved records",
                style = MaterialTheme.typography.bodySmall,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Disabled on the first page, so navigation never asks for a negative index.
                OutlinedButton(
                    onClick = { onNavigate(filter, pageModel - 1) },
                    enabled = !busy && pageModel > 0,
                    content = { Text("Previous") },
                )
                // With 3 pages, index 2 gives 2 + 1 < 3, which is false, so More is disabled on
                // the last page.
                OutlinedButton(
                    onClick = { onNavigate(filter, pageModel + 1) },
                    enabled = !busy && pageModel + 1 < page.pages,
                    content = { Text("More") },
                )
            }
        }
        // Always shown, whether or not the list or the paging controls appear.
        Text(
            "Encrypted on this phone. This is not complete on-chain history. Nothing is retried automatically.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
