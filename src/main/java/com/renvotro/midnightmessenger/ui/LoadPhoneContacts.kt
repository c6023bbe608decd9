package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.contacts.PhoneContactPage
import com.renvotro.midnightmessenger.contacts.PhoneContacts

/**
 * Uses the application context and reads the query once, at call time.
 */
internal fun loadPhoneContacts(
    context: Context,
    query: String,
): PhoneContactPage = PhoneContacts.read(
    context = context.applicationContext,
    query = query,
)
