package com.renvotro.midnightmessenger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.contacts.BookContact
import com.renvotro.midnightmessenger.contacts.ContactBook
import com.renvotro.midnightmessenger.contacts.ContactBookStore
import kotlinx.coroutines.launch

/**
 * Contact editor for a call peer: edits the peer's existing contact, or
 * adds a new one, using [ContactEditScreen].
 */
@Composable
internal fun QuickContactEditor(
    target: QuickContactTarget,
    onDone: () -> Unit,
    asWindow: Boolean = false,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered, and built on the application context, so the same store is reused across
    // recompositions and does not hold the activity.
    val store = remember { ContactBookStore(context.applicationContext) }
    // Load the contact book so the editor has something to save into.
    LaunchedEffect(Unit) { ContactBookCache.load(store) }

    val privatePeers = rememberPrivatePeers()
    var problem by remember { mutableStateOf<String?>(null) }

    val content: @Composable () -> Unit = {
        val contacts = ContactBookCache.snapshot?.contacts ?: emptyList()
        // Edit the contact this peer already is, and add only when they
        // have none yet — the button label was decided from the same
        // lookup, so it matches what tapping it will do.
        val existing = remember(contacts) { quickContactFor(target, contacts) }
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            if (!ContactBookCache.loaded) {
                // The contact book has not loaded yet, so there is nothing
                // to save into; only back is handled.
                BackHandler(onBack = onDone)
            } else {
                ContactEditScreen(
                    existing = existing,
                    otherContacts = contacts,
                    privatePeers = privatePeers,
                    onBack = onDone,
                    onSave = { saved ->
                        scope.launch {
                            // A failing store update is caught here so the editor stays open and
                            // shows an error instead of the coroutine throwing.
                            runCatching {
                                store.update { current ->
                                    ContactBook.upsert(current, saved)
                                }
                            }.onSuccess { updated ->
                                ContactBookCache.set(updated)
                                // The editor closes only after the cache holds the saved book, so
                                // the edit/add label computed from that cache matches the new
                                // contact.
                                onDone()
                            }.onFailure {
                                // The string is looked up through the context because
                                // stringResource can only be called from composition, not from
                                // this coroutine.
                                problem = context.getString(R.string.call_contact_save_failed)
                            }
                        }
                    },
                    modifier = Modifier.systemBarsPadding(),
                    initialNumber = target.number,
                    initialName = target.name,
                    initialUsername = target.username,
                    initialServerAddPeer = target.accountId,
                    initialAvatarJpeg = target.photoJpeg,
                )
            }
            problem?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
        }
    }

    if (asWindow) {
        Dialog(
            onDismissRequest = onDone,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
                securePolicy = appSecurePolicy(),
            ),
        ) { content() }
    } else {
        content()
    }
}

/** The contact behind this peer, matched by account or, failing that, by number. */
internal fun quickContactFor(
    target: QuickContactTarget,
    contacts: List<BookContact>,
): BookContact? {
    val byAccount = target.accountId?.let {
        // A match by account wins. A number is tried only when there is no account ID or no
        // contact has that account.
        ContactBook.findByAccount(contacts, it, target.username)
    }
    if (byAccount != null) return byAccount
    // With neither an account match nor a number there is no contact, so the label reads "add".
    val number = target.number ?: return null
    return ContactBook.findByNumber(contacts, number)
}

/** Button label: "edit" when the peer already has a contact, otherwise "add". */
@Composable
internal fun rememberQuickContactLabel(target: QuickContactTarget?): String {
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        ContactBookCache.load(ContactBookStore(context.applicationContext))
    }
    // Until the contact book has loaded, the list is empty and the label reads "add" even for a
    // peer who has a contact.
    val contacts = ContactBookCache.snapshot?.contacts ?: emptyList()
    return stringResource(
        if (target != null && quickContactFor(target, contacts) != null) R.string.call_edit_contact
        else R.string.call_add_to_contacts,
    )
}
