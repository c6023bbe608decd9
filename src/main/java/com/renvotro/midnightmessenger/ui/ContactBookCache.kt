/*
 * Holds the contact book snapshot as process-wide Compose state, so anything reading snapshot or
 * loaded recomposes when they change. load reads the store only until a load finishes, and set
 * replaces the snapshot directly and marks it loaded, so a later load leaves that value alone.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renvotro.midnightmessenger.contacts.ContactBookSnapshot
import com.renvotro.midnightmessenger.contacts.ContactBookStore
import kotlin.coroutines.cancellation.CancellationException

object ContactBookCache {
    var snapshot by mutableStateOf<ContactBookSnapshot?>(null)

    private set

    var loaded by mutableStateOf(false)

    private set

    // Reads the stored snapshot once; a failed read leaves it null.
    suspend fun load(store: ContactBookStore) {
        // Every load after a finished load or any set returns here without touching the store.
        if (loaded) {
            return
        }
        snapshot = try {
            store.read()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            null
        }
        loaded = true
    }

    fun set(next: ContactBookSnapshot?) {
        snapshot = next
        loaded = true
    }
}
