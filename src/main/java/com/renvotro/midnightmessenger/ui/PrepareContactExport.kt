/*
 * Builds an export review for one contact on the default dispatcher and publishes it through
 * review. If building fails, review keeps the value it held before and a localized message goes to
 * error. busy is reset on every outcome, including cancellation.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.contacts.ContactCard
import com.renvotro.midnightmessenger.contacts.ContactExportReview
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun prepareContactExport(
    context: Context,
    selected: ContactCard,
    review: MutableState<ContactExportReview?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        review.value = withContext(Dispatchers.Default) { buildExportReview(selected) }
    } catch (error: CancellationException) {
        throw error
    } catch (e: Exception) {
        error.value = context.getString(R.string.call_export_prepare_failed)
    } finally {
        busy.value = false
    }
}
