/*
 * Renders one report row of a lazy list as a card and wires its actions: opening the reporter and
 * then closing, putting the reported account id, when present, into blockingState, and saving a
 * chosen status in a coroutine on scope.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class OwnerReportItemContent(
    private val items: List<OwnerReportRow>,
    private val onClose: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val blockingState: MutableState<String?>,
    private val noticeState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val row = items[index]
        ReportCard(
            row = row,
            onOpen = {
                SignalOpenRequests.open(row.reporter)
                onClose()
            },
            onBlock = { row.parsed.reportedAccountId?.let { blockingState.value = it } },
            onStatus = { status ->
                scope.launch {
                    val saved = OwnerReportsStore.set(context, row.key, status)
                    // A failed save sets a notice; a successful one clears any earlier notice.
                    noticeState.value = if (saved) null else "Couldn't save that on this phone."
                }
            },
        )
    }
}
