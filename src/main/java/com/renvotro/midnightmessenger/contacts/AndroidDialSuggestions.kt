/*
 * Turns dialled digits into phone-number suggestions by running a Contacts Provider filter query
 * on a background thread and handing the result back to a suspending caller.
 * DialSuggestions.digits derives the filter prefix from the query, and DialSuggestions.select
 * picks the final list from the query and the collected rows. Cancelling the coroutine cancels a
 * CancellationSignal that the provider query and the row loop both observe. A missing permission
 * or a failed read resumes the caller with the exception.
 */
package com.renvotro.midnightmessenger.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.CancellationSignal
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Builds keypad suggestions from the Android Contacts Provider by pairing
 * `CommonDataKinds.Phone.CONTENT_FILTER_URI` with the dialled digits.
 */
object AndroidDialSuggestions {
    /**
     * A single thread runs queries one at a time in submit order, so a slow query delays every
     * later one.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    suspend fun read(context: Context, query: String): List<DialSuggestion> =
        suspendCancellableCoroutine { continuation ->
            val prefix = DialSuggestions.digits(query) ?: return@suspendCancellableCoroutine continuation.resume(emptyList())
            val signal = CancellationSignal()
            // Cancellation makes the query or throwIfCanceled throw; the catch below then finds
            // the continuation inactive and does not resume it.
            continuation.invokeOnCancellation { signal.cancel() }
            worker.execute {
                // A task that starts after its caller was cancelled skips the query entirely.
                if (!continuation.isActive) return@execute
                try {
                    // A failed check throws IllegalStateException, which the catch below delivers
                    // to the caller.
                    check(context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                    val projection = arrayOf(
                        CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.Contacts.LOOKUP_KEY,
                        CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                        CommonDataKinds.Phone.NUMBER,
                        CommonDataKinds.Phone.TYPE,
                        CommonDataKinds.Phone.LABEL,
                    )
                    // Uri.encode keeps the prefix a single escaped path segment of the filter URI.
                    val uri = Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(prefix))
                    val rows = mutableListOf<DialSuggestion>()
                    requireNotNull(
                        context.contentResolver.query(
                            uri,
                            projection,
                            null,
                            null,
                            ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC",
                            signal,
                        )
                    ).use { cursor ->
                        var count = 0
                        // The cap counts scanned rows, including skipped ones, so 200 rows with 50
                        // null numbers yield only 150 suggestions.
                        while (count < 200 && cursor.moveToNext()) {
                            signal.throwIfCanceled()
                            // Column indexes follow the projection order: 0 id, 1 lookup key, 2
                            // name, 3 number, 4 type, 5 custom label.
                            val lookup = cursor.getString(1)
                            val digits = cursor.getString(3)
                            if (lookup != null && digits != null) {
                                val contact = PhoneContact(
                                    id = cursor.getLong(0),
                                    lookup = lookup,
                                    name = cursor.getString(2).orEmpty().ifBlank { "Unnamed contact" },
                                )
                                // Turns the type code, or the custom label for a custom type, into
                                // display text, cut to 64 characters.
                                val label = CommonDataKinds.Phone.getTypeLabel(
                                    context.resources,
                                    cursor.getInt(4),
                                    cursor.getString(5),
                                ).toString().take(64)
                                rows += DialSuggestion(contact, digits, label)
                            }
                            count++
                        }
                    }
                    // Checking again after the read means a permission revoked mid-query throws
                    // instead of returning the rows.
                    check(context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                    continuation.resume(DialSuggestions.select(query, rows))
                } catch (e: Exception) {
                    // The guard avoids resuming a continuation that cancellation already
                    // completed.
                    if (continuation.isActive) continuation.resumeWithException(e)
                }
            }
        }
}
