package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.BillSplit
import com.renvotro.midnightmessenger.signalpilot.BillSplitRecord
import com.renvotro.midnightmessenger.signalpilot.ChatGroup
import java.math.BigInteger
import java.util.UUID

/**
 * Sends one `payment_request` per share in [requests], then stores the split
 * as a [BillSplitRecord] and reports the outcome in a toast.
 *
 * If the very first request fails, nothing is stored and the error is shown
 * instead. Later failures stay in the record without a sent time and are
 * counted in the toast.
 */
internal suspend fun sendSplitBill(
    requests: List<BillSplit.Share>, context: Context, pending: List<BillSplit.Share>, group: ChatGroup,
    total: BigInteger?, onClose: () -> Unit, errorState: MutableState<String?>, busyState: MutableState<Boolean>,
    me: String, noteState: MutableState<String>,
) {
    val entries = ArrayList<BillSplitRecord.Entry>()
    val createdAt = System.currentTimeMillis()
    var failed = 0
    var firstError: String? = null
    for ((i, r) in requests.withIndex()) {
        // createdAt + i gives every request its own timestamp.
        val sentAt = createdAt + i
        // A null result means the request went out; anything else is the error text.
        val err = SignalMessaging.sendPaymentRequest(context, r.accountId, r.units.toString(), sentAt)
        if (err == null) {
            entries += BillSplitRecord.Entry(r.accountId, r.units, sentAt)
        } else {
            // Only a failure on the first request aborts. Once anything has been sent, later
            // failures are kept as unsent entries so the record still matches what went out.
            if (entries.isEmpty() && i == 0) {
                // Nothing was sent: show the error and store no record.
                firstError = err
                break
            }
            failed++
            entries += BillSplitRecord.Entry(r.accountId, r.units, null)
        }
    }
    if (firstError != null) {
        errorState.value = firstError
        // Busy is cleared but the dialog is not closed, so the user can see the error and try
        // again.
        busyState.value = false; return
    }
    val ownShare = pending.firstOrNull { it.accountId == me }
    // A blank note is stored as no note.
    val record = BillSplitRecord(
        id = UUID.randomUUID().toString(),
        groupId = group.id,
        createdAt = createdAt,
        total = total ?: BigInteger.ZERO,
        asset = "tNIGHT",
        note = noteState.value.trim().let { if (it.isEmpty()) null else it },
        // My own share comes first; no request was sent for it.
        shares = listOfNotNull(ownShare?.let { BillSplitRecord.Entry(me, it.units, null) }) + entries,
        includesMe = ownShare != null
    )
    BillSplitStore.add(context, record)
    busyState.value = false
    Toast.makeText(
        context,
        if (failed == 0) {
            context.resources.getQuantityString(R.plurals.compose_split_sent_all, entries.size, entries.size)
        } else {
            // Entries include the failed ones. For example, 4 entries with 1 failure reports 3
            // sent and 1 failed.
            context.getString(R.string.compose_split_sent_some, entries.size - failed, failed)
        }, Toast.LENGTH_LONG
    ).show()
    onClose()
}
