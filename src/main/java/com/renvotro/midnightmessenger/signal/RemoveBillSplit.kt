package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.BillSplitRecord

/**
 * "Remove from this device": drops the local record only, then closes the dialog.
 */
internal suspend fun removeBillSplit(context: Context, split: BillSplitRecord, onClose: () -> Unit) {
    // Only the local store changes; nothing is sent to the group or the other members.
    BillSplitStore.remove(context, split.id)
    onClose()
}
