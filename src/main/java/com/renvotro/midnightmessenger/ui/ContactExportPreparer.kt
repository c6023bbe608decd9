/*
 * Reads a contact's full card on the IO dispatcher and hands it to the field-choosing step by
 * storing it and raising the choosing flag; failures set an error message instead.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.contacts.ContactCard
import com.renvotro.midnightmessenger.contacts.PhoneContact
import com.renvotro.midnightmessenger.contacts.PhoneContacts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun prepareContactExport(
    context: Context,
    contact: PhoneContact,
    snapshotState: MutableState<ContactCard?>,
    choosingFieldsState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        val details = withContext(Dispatchers.IO) {
            PhoneContacts.details(context, contact)
        }
        snapshotState.value = details
        // Raised only after a successful read, so a failed read leaves the chooser closed.
        choosingFieldsState.value = true
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        errorState.value = context.getString(R.string.call_export_could_not_prepare)
    } finally {
        // This function never sets busyState; it only clears it on every exit, including
        // cancellation.
        busyState.value = false
    }
}
