package com.renvotro.midnightmessenger.ui

import android.content.Context
import com.renvotro.midnightmessenger.contacts.BookContact
import com.renvotro.midnightmessenger.contacts.PhoneContactSync

/** Reads the device address book from scratch. */
internal suspend fun readFresh(appContext: Context): List<BookContact> =
    PhoneContactSync.read(appContext.applicationContext)
