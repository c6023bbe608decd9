/*
 * Loads a contact's available actions into Compose state from inside a long-lived effect. It
 * checks the contacts permission, then reads the actions on the IO dispatcher unless an export is
 * in progress, and keeps the selected number valid. It then suspends until cancelled. All results
 * and errors reach the UI only through the passed MutableState holders.
 */
package com.renvotro.midnightmessenger.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.contacts.ContactActionSnapshot
import com.renvotro.midnightmessenger.contacts.ContactCard
import com.renvotro.midnightmessenger.contacts.ContactExportReview
import com.renvotro.midnightmessenger.contacts.ContactThumbnails
import com.renvotro.midnightmessenger.contacts.PhoneContact
import com.renvotro.midnightmessenger.contacts.PhoneContacts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

internal suspend fun runContactActions(
    context: Context,
    contact: PhoneContact,
    snapshotState: MutableState<ContactCard?>,
    actionsState: MutableState<ContactActionSnapshot?>,
    reviewState: MutableState<ContactExportReview?>,
    pendingState: MutableState<ContactExportReview?>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    choosingFieldsState: MutableState<Boolean>,
    selectedNumberState: MutableState<String?>,
) {
    val granted = context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED
    // Without READ_CONTACTS, every loaded and export value is dropped and only the permission
    // message remains; the busy and field-choosing flags are left as they are.
    if (!granted) {
        snapshotState.value = null
        actionsState.value = null
        reviewState.value = null
        pendingState.value = null
        loadingState.value = false
        errorState.value = context.getString(R.string.call_export_permission_needed)
    } else if (
        // Don't reload while an export is being reviewed or prepared.
        reviewState.value == null &&
        pendingState.value == null &&
        !busyState.value &&
        !choosingFieldsState.value
    ) {
        // Old actions are cleared before the read, so the UI shows loading rather than stale
        // actions.
        loadingState.value = true
        actionsState.value = null
        errorState.value = null
        ContactThumbnails.clear()
        try {
            val loaded = withContext(Dispatchers.IO) {
                PhoneContacts.actions(context, contact)
            }
            actionsState.value = loaded
            val numbers = loaded.numbers
            val selected = selectedNumberState.value
            // A selection survives only if it matches a non-null recipient; for example, with
            // selected "A" and recipients [null, "B"], the selection becomes "B", and with no
            // non-null recipient it becomes null.
            val selectedStillValid = numbers.any { it.recipient == selected && it.recipient != null }
            if (!selectedStillValid) {
                selectedNumberState.value = numbers.firstOrNull { it.recipient != null }?.recipient
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so that leaving the screen is not reported as a read
            // failure.
            throw cancellation
        } catch (_: Exception) {
            errorState.value = context.getString(R.string.call_details_read_failed)
        } finally {
            // Runs on success, failure and cancellation alike.
            loadingState.value = false
        }
    }
    // Keep the effect alive until it is cancelled.
    awaitCancellation()
}
