/*
 * Writes an approved export to a chosen URI on the IO dispatcher and reports the result through
 * shared Compose state. Both success and failure put a localized message into error, so it carries
 * status text as well as errors, and busy is cleared on every exit.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.contacts.ContactExportReview
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportContacts(
    context: Context,
    uri: Uri,
    approved: ContactExportReview,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            writeApprovedContacts(context, uri, approved)
        }
        error.value = context.getString(R.string.call_export_done)
    } catch (error: CancellationException) {
        throw error
    } catch (e: Exception) {
        error.value = context.getString(R.string.call_export_failed)
    } finally {
        busy.value = false
    }
}
