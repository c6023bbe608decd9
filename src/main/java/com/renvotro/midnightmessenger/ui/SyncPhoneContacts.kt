/*
 * Refreshes the contact page held in Compose state. It checks the contacts permission, waits 180
 * ms, and then reads the contacts for the current query on the IO dispatcher. It then publishes
 * the page, the query it was read for and any error notice. Every path ends in awaitCancellation,
 * so the call finishes only when it is cancelled.
 */
package com.renvotro.midnightmessenger.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.contacts.ContactThumbnails
import com.renvotro.midnightmessenger.contacts.PhoneContact
import com.renvotro.midnightmessenger.contacts.PhoneContactPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun syncPhoneContacts(
    context: Context,
    loading: MutableState<Boolean>,
    allowed: MutableState<Boolean>,
    selected: MutableState<PhoneContact?>,
    page: MutableState<PhoneContactPage?>,
    loadedQuery: MutableState<String?>,
    query: MutableState<String>,
    notice: MutableState<String?>,
) {
    loading.value = true
    ContactThumbnails.clear()
    allowed.value = context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED
    // Without permission, the selection, page and loaded query are cleared and no read happens.
    if (!allowed.value) {
        selected.value = null
        page.value = null
        loadedQuery.value = null
        loading.value = false
        awaitCancellation()
    }
    delay(180)
    try {
        val nextPage = withContext(Dispatchers.IO) { loadPhoneContacts(context, query.value) }
        page.value = nextPage
        loadedQuery.value = query.value
        notice.value = null
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        // A failed read keeps the old page, and the notice says the refresh failed only if that
        // page was for the same query.
        val message = if (page.value != null &&
            loadedQuery.value == query.value
        ) {
            R.string.call_phone_contacts_refresh_failed
        } else {
            R.string.call_phone_contacts_read_failed
        }
        notice.value = context.getString(message)
    }
    loading.value = false
    awaitCancellation()
}
