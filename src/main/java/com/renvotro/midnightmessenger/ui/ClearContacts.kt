package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.contacts.ContactBookStore

/** Removes every stored contact and empties the in-memory cache. Best-effort: a
 *  store failure still clears the cache and resets the search query. */
internal suspend fun clearContacts(store: ContactBookStore, query: MutableState<String>) {
    // Runs even when clear() throws, because runCatching absorbs the failure.
    runCatching { store.clear() }
    ContactBookCache.set(null)
    query.value = ""
}
