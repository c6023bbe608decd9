/*
 * Deletes the device SMS or MMS provider row behind a local message that is being deleted, but
 * only after re-reading that row and confirming it still has the expected carrier thread,
 * direction and send time. The public constructor binds the access check, query and delete to the
 * content resolver, while the primary constructor takes them as functions so they can be swapped.
 * remove returns true when the row is gone or never existed, and reports every other outcome by
 * throwing MessageCleanupException with an access, retry or provider-changed issue.
 */
package com.renvotro.midnightmessenger.data

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.provider.Telephony

import com.renvotro.midnightmessenger.carrier.AndroidSmsRole

import kotlin.io.use

/**
 * Removes the provider SMS/MMS row behind a carrier message once it still matches the
 * stored thread, direction and send time; mismatches surface as [MessageCleanupException].
 */
class AndroidCarrierMessageRemoval(
    private val hasAccess: () -> Boolean,
    private val query: (android.net.Uri, Array<String>) -> Cursor?,
    private val delete: (android.net.Uri, String, Array<String>) -> Int,
) {
    /**
     * Access means holding the SMS role; queries pass no selection or sort order, so the id in the
     * URI alone picks the row.
     */
    constructor(context: Context) : this(
        hasAccess = { AndroidSmsRole.isHeld(context) },
        query = { uri, projection ->
            context.contentResolver.query(uri, projection, null, null, null)
        },
        delete = { uri, selection, args ->
            context.contentResolver.delete(uri, selection, args)
        },
    )

    /**
     * Thread id, date as stored by the provider, and the SMS type or MMS box value of a single
     * row.
     */
    private data class Metadata(val thread: Long, val date: Long, val type: Int)

    /**
     * The row must already be marked DELETING; a row with no carrier id has nothing in the
     * provider and counts as removed.
     */
    fun remove(row: MessageEntity): Boolean {
        require(row.deliveryState == "DELETING")
        val carrierId = row.carrierMessageId ?: return true
        // The conversation id must be "carrier:" followed by a positive number, so "carrier:42"
        // gives thread 42, while "42" or "carrier:0" throws.
        val thread = row.conversationId.removePrefix("carrier:").toLongOrNull()?.takeIf {
            row.conversationId.startsWith("carrier:") && it > 0
        } ?: throw MessageCleanupException(MessageCleanupIssue.PROVIDER_CHANGED)
        // The id picks the provider table: SMS when MessageLifecyclePolicy says so, otherwise the
        // id must carry one of the two MMS prefixes.
        val sms = MessageLifecyclePolicy.isSms(row.id)
        val validMms = row.id.startsWith("carrier-mms:") || row.id.startsWith("received-mms:")
        if (carrierId <= 0 || (!sms && !validMms)) {
            throw MessageCleanupException(MessageCleanupIssue.PROVIDER_CHANGED)
        }
        if (!hasAccess()) throw MessageCleanupException(MessageCleanupIssue.SMS_ACCESS)
        val base = if (sms) Telephony.Sms.CONTENT_URI else Telephony.Mms.CONTENT_URI
        val uri = ContentUris.withAppendedId(base, carrierId)
        val typeColumn = if (sms) Telephony.Sms.TYPE else Telephony.Mms.MESSAGE_BOX
        // The SMS THREAD_ID and DATE column names are used for both tables; cursor positions 0, 1
        // and 2 follow this order.
        val projection = arrayOf(Telephony.Sms.THREAD_ID, Telephony.Sms.DATE, typeColumn)

        // Null when the provider no longer has the row; a missing cursor means try again later.
        fun read(): Metadata? = try {
            (query(uri, projection) ?: throw MessageCleanupException(MessageCleanupIssue.RETRY_LATER))
                .use { cursor ->
                    if (!cursor.moveToFirst()) return@use null
                    // A null in any of the three columns leaves nothing to compare, so the row is
                    // treated as changed.
                    if ((0..2).any(cursor::isNull)) {
                        throw MessageCleanupException(MessageCleanupIssue.PROVIDER_CHANGED)
                    }
                    // More than one row for a single-id URI also aborts.
                    Metadata(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2)).also {
                        if (cursor.moveToNext()) {
                            throw MessageCleanupException(MessageCleanupIssue.PROVIDER_CHANGED)
                        }
                    }
                }
        } catch (error: SecurityException) {
            throw MessageCleanupException(MessageCleanupIssue.SMS_ACCESS)
        }

        // A row the provider no longer has is success.
        val metadata = read() ?: return true
        // MMS dates are stored in seconds.
        val providerDateMillis = if (sms) metadata.date else {
            // Checked seconds-to-milliseconds conversion, so 1700000000 becomes 1700000000000 and
            // an overflow throws instead of wrapping.
            val scaled = metadata.date.checkedMultiplyMillis()
            scaled
        }
        val expectedDelta = row.sentAtMillis
        // Provider time minus local send time; for example, 1000500 against sentAtMillis 1000000
        // gives 500, inside the one-minute window either way.
        val observedSkewSafe = providerDateMillis.checkedSubtractMillis(expectedDelta)
        // SMS type and MMS box share these values: inbox 1, sent 2, failed 5.
        val directionAllowed = when (row.direction) {
            "INCOMING" -> metadata.type == Telephony.Sms.MESSAGE_TYPE_INBOX
            "OUTGOING" -> metadata.type == Telephony.Sms.MESSAGE_TYPE_SENT ||
                metadata.type == Telephony.Sms.MESSAGE_TYPE_FAILED
            else -> false
        }
        // A thread, direction or time mismatch means the row may now be a different message, so
        // nothing is deleted.
        if (metadata.thread != thread || !directionAllowed ||
            observedSkewSafe !in -60_000..60_000
        ) throw MessageCleanupException(
            MessageCleanupIssue.PROVIDER_CHANGED,
        )

        // Checked again because access can be lost between the read and the delete.
        if (!hasAccess()) throw MessageCleanupException(MessageCleanupIssue.SMS_ACCESS)
        val deleted = try {
            // The selection repeats the thread, raw date and type just read, so the delete only
            // matches while the row is unchanged.
            delete(
                uri,
                "${Telephony.Sms.THREAD_ID} = ? AND ${Telephony.Sms.DATE} = ? AND " +
                    "$typeColumn = ?",
                arrayOf(thread.toString(), metadata.date.toString(), metadata.type.toString()),
            )
        } catch (error: SecurityException) {
            throw MessageCleanupException(MessageCleanupIssue.SMS_ACCESS)
        }
        // Zero deleted counts as success only if a fresh read finds the row gone; zero with the
        // row still present, or more than one deleted, ends in PROVIDER_CHANGED.
        when (deleted) {
            1 -> return true
            0 -> if (read() == null) return true
        }
        throw MessageCleanupException(MessageCleanupIssue.PROVIDER_CHANGED)
    }

    private fun Long.checkedMultiplyMillis(): Long = try {
        Math.multiplyExact(this, 1000L)
    } catch (error: ArithmeticException) {
        throw MessageCleanupException(MessageCleanupIssue.PROVIDER_CHANGED)
    }

    /**
     * Overflow in the subtraction also counts as a changed provider row.
     */
    private fun Long.checkedSubtractMillis(other: Long): Long = try {
        Math.subtractExact(this, other)
    } catch (error: ArithmeticException) {
        throw MessageCleanupException(MessageCleanupIssue.PROVIDER_CHANGED)
    }
}
