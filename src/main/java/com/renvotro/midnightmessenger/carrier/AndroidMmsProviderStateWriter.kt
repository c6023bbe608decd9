/*
 * Moves one MMS row from one message box to another in the platform provider. It first checks SMS
 * authorization, a positive id and that MmsProviderStatePolicy allows the transition.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.Telephony

/**
 * Updates only Android's local MMS provider box. It never deletes rows or content.
 */
class AndroidMmsProviderStateWriter(private val context: Context) {
    fun move(providerMessageId: Long, from: MmsProviderBox, to: MmsProviderBox): Result<Unit> = runCatching {
        require(canReadCarrierMessages(context)) { "Default SMS authorization is required" }
        require(providerMessageId > 0) { "Provider message id is invalid" }
        require(MmsProviderStatePolicy.canMove(from, to)) { "Unsafe MMS provider transition: $from to $to" }
        val rowUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, providerMessageId)
        // The selection matches only while the row is still in the from box. A row already moved
        // or deleted updates zero rows, and the check below then fails the Result.
        val updated = context.contentResolver.update(
            rowUri,
            ContentValues().apply { put(Telephony.BaseMmsColumns.MESSAGE_BOX, to.platformValue) },
            "${Telephony.BaseMmsColumns.MESSAGE_BOX} = ?",
            arrayOf(from.platformValue.toString()),
        )
        check(updated == 1) { "MMS provider record changed or is unavailable" }
    }
}
