package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.contacts.BookContact
import com.renvotro.midnightmessenger.contacts.ContactBook
import com.renvotro.midnightmessenger.contacts.ContactBookSnapshot
import com.renvotro.midnightmessenger.contacts.ContactBookStore
import com.renvotro.midnightmessenger.ui.ContactBookCache

/**
 * Toggle a chat's favourite flag in the contact book and persist it.
 *
 *  - already in the book -> flip the flag via [ContactBookStore.update],
 *                           attaching the account id if the contact has none
 *  - not in the book     -> add a new local contact carrying the name,
 *                           username and account id, already starred
 *
 * Returns the new favourite state.
 */
object ChatFavourite {

    suspend fun toggle(
        context: Context,
        accountId: String,
        username: String?,
        name: String,
    ): Boolean {
        // Set inside the lambda, so it holds the flag from the last run of the lambda.
        var nowFavourite = false
        val store = ContactBookStore(context.applicationContext)
        val next = store.update { snapshot ->
            val (updated, fav) = toggled(snapshot, accountId, username, name)
            nowFavourite = fav
            updated
        }
        // Write-through to the in-memory cache.
        ContactBookCache.set(next)
        return nowFavourite
    }

    /**
     * Pure core of [toggle]: (snapshot, account) -> (snapshot', nowFavourite).
     * A saved-but-unlinked contact gets its account id attached rather than
     * being duplicated.
     */
    internal fun toggled(
        snapshot: ContactBookSnapshot,
        accountId: String,
        username: String?,
        name: String,
    ): Pair<ContactBookSnapshot, Boolean> {
        val existing = ContactBook.findByAccount(snapshot.contacts, accountId, username)
        return if (existing != null) {
            val nowFav = !existing.favourite
            val linked =
                if (existing.accountId == null) {
                    // Links the saved contact to this account so later lookups by account find it
                    // instead of adding a duplicate.
                    ContactBook.upsert(snapshot, existing.copy(accountId = accountId))
                } else {
                    snapshot
                }
            // Applied to the linked snapshot, so the attached account id and the new flag land in
            // one result.
            ContactBook.setFavourite(linked, existing.lookup, nowFav) to nowFav
        } else {
            // The new contact is always starred; the name is cut to its first 100 characters.
            val fresh =
                BookContact(
                    0L,
                    ContactBook.newLocalLookup(),
                    name.take(100),
                    emptyList(),
                    username = username,
                    accountId = accountId,
                    favourite = true,
                )
            // The flag is set after the upsert because the new lookup exists in the snapshot only
            // from then on.
            ContactBook.setFavourite(ContactBook.upsert(snapshot, fresh), fresh.lookup, true) to
                true
        }
    }
}
