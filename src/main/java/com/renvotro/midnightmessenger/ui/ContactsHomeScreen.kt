/*
 * The contacts route: the app's own encrypted contact book (search, add, edit, favourite, invite,
 * save to or open in the phone's contacts, share a vCard, remove), the phone-contacts browser, and
 * the contact editor used here and by the quick editor on calls.
 */
package com.renvotro.midnightmessenger.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.contacts.BookContact
import com.renvotro.midnightmessenger.contacts.ContactBook
import com.renvotro.midnightmessenger.contacts.ContactBookStore
import com.renvotro.midnightmessenger.contacts.ContactEditor
import com.renvotro.midnightmessenger.contacts.ContactVCard
import com.renvotro.midnightmessenger.contacts.ContactCard
import com.renvotro.midnightmessenger.contacts.LabeledValue
import com.renvotro.midnightmessenger.contacts.PrivatePeer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Short alias for the object whose members supply the fixed content slots (icons, labels, card
 * text) passed to this screen's buttons, menu items and dialogs.
 */
private val HomeLabels = ComposableSingletonsContactsHomeScreenKt
/**
 * Short alias for the object whose named members supply the fixed content slots of the contact
 * editor.
 */
private val EditLabels = ComposableSingletonsContactEditScreenKt

/**
 * The contacts route. [openKey] opens one contact by lookup key ("" opens a new one), and
 * [newNumber] opens the editor pre-filled with a number; [onRequestHandled] clears both once taken.
 */
@Composable
fun ContactsHomeScreen(
    openKey: String?,
    newNumber: String?,
    onRequestHandled: () -> Unit,
    onMessage: (String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built from the application context, so the remembered store does not hold on to the
    // activity's context; it is rebuilt only if the context changes.
    val store = remember(context) { ContactBookStore(context.applicationContext) }
    val contacts = rememberContactBook()
    val peers = rememberPrivatePeers()
    // Kept as a MutableState object rather than a delegate, because the state itself is handed to
    // clearContacts when the whole book is removed.
    val query = remember { mutableStateOf("") }
    // Holds the lookup key of the open contact, not the contact. The detail view finds it again in
    // the current list on each recomposition, so saved edits show at once. It is a MutableState
    // object because contactRows passes it to each row.
    val viewing = remember { mutableStateOf<String?>(null) }
    // Non-null while an existing contact is in the editor; it is passed on as the editor's
    // existing contact.
    var editing by remember { mutableStateOf<BookContact?>(null) }
    // Number to pre-fill into a new contact. Every path that opens a blank editor sets this to
    // null first, so an old number does not leak in.
    var creatingNumber by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var inviting by remember { mutableStateOf(false) }
    var phoneContacts by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var confirmRemoveAll by remember { mutableStateOf(false) }
    // Error text shown under the search field. It is set by failed writes or refreshes, and
    // cleared by a successful save or refresh.
    var problem by remember { mutableStateOf<String?>(null) }

    // Keyed on contacts as well, so a name or lookup key is matched against the latest book.
    LaunchedEffect(openKey, newNumber, contacts) {
        // With nothing requested, it returns before onRequestHandled, so no clearing callback
        // fires.
        if (openKey == null && newNumber == null) return@LaunchedEffect
        // A number takes priority over a key. With openKey "abc" and newNumber "555", the editor
        // opens for a new contact pre-filled with 555.
        when {
            newNumber != null -> { creatingNumber = newNumber; creating = true }
            // Here openKey can only be "" (both null returned above), which opens a blank new
            // contact. Otherwise the key matches a contact's lookup or, failing that, its exact
            // name; with no match, viewing becomes null.
            openKey.isNullOrEmpty() -> { creatingNumber = null; creating = true }
            else -> viewing.value = contacts.firstOrNull { it.lookup == openKey || it.name == openKey }?.lookup
        }
        // Reports the request as taken, so the caller can clear openKey and newNumber and the same
        // request is not handled again.
        onRequestHandled()
    }
    // Writes through store.update with ContactBook.upsert. The book it returns goes into
    // ContactBookCache, and the editor closes. On failure, editing and creating stay as they are,
    // so the editor stays open with the draft and only problem is set.
    val save: (BookContact) -> Unit = { saved ->
        scope.launch {
            runCatching { store.update { ContactBook.upsert(it, saved) } }
                .onSuccess { ContactBookCache.set(it); editing = null; creating = false; problem = null }
                .onFailure { problem = context.getString(R.string.call_contact_save_failed) }
        }
    }
    // Refreshes the book from the phone's contacts; app-only details and edits stay (mergeSync).
    var needsAccess by remember { mutableStateOf(false) }
    // Reads the phone's contacts off the main thread. It merges them into the stored book with
    // mergeSync, passing the hidden set along, and stamps syncedAt with the current time. The
    // resulting book then goes into the cache.
    val refresh: () -> Unit = {
        scope.launch {
            runCatching {
                val fresh = withContext(Dispatchers.IO) { readFresh(context) }
                // The value of the runCatching block is the book returned by store.update;
                // onSuccess hands it to ContactBookCache.set.
                store.update { it.with(contacts = ContactBook.mergeSync(it.contacts, fresh, it.hidden), syncedAt = System.currentTimeMillis()) }
            }.onSuccess { ContactBookCache.set(it); problem = null; needsAccess = false }
                .onFailure {
                    problem = context.getString(R.string.call_phone_contacts_refresh_failed)
                    // The settings button appears only when READ_CONTACTS is not granted. Any
                    // other failure shows just the message.
                    needsAccess = context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                }
        }
    }
    // Enabled only while a contact is open, so back closes the detail view; otherwise back passes
    // through to other handlers.
    BackHandler(enabled = viewing.value != null) { viewing.value = null }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = HomeLabels.`lambda$1575024798`)
            Text(stringResource(R.string.call_contacts), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Clears creatingNumber first, so the add button always opens an empty contact.
            IconButton(onClick = { creatingNumber = null; creating = true }, content = HomeLabels.`lambda$_986641067`)
            IconButton(onClick = { inviting = true }, content = HomeLabels.`lambda$_838608519`)
            Box {
                IconButton(onClick = { menuOpen = true }, content = HomeLabels.`lambda$_1667523740`)
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.call_phone_contacts)) },
                        leadingIcon = HomeLabels.`lambda$1386682489`,
                        onClick = { menuOpen = false; phoneContacts = true },
                    )
                    // Closes the menu before starting refresh, which runs in its own coroutine.
                    DropdownMenuItem(text = { Text(stringResource(R.string.call_refresh)) }, onClick = { menuOpen = false; refresh() })
                    // Asks the phone's own contacts app to add someone. Nothing happens if
                    // ContactEditor.create() returns null, and a failed startActivity is swallowed
                    // by runCatching.
                    DropdownMenuItem(text = HomeLabels.`lambda$_316662459`, onClick = {
                        menuOpen = false
                        ContactEditor.create()?.let { runCatching { context.startActivity(it) } }
                    })
                    // Only opens the confirmation dialog; the removal itself runs from its confirm
                    // button.
                    DropdownMenuItem(text = HomeLabels.`lambda$864922785`, onClick = { menuOpen = false; confirmRemoveAll = true })
                }
            }
        }
        // The clear button in the trailing slot appears only while the query has text.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            singleLine = true,
            leadingIcon = HomeLabels.`lambda$_129526026`,
            trailingIcon = { if (query.value.isNotEmpty()) IconButton(onClick = { query.value = "" }, content = HomeLabels.`lambda$759825629`) },
        )
        problem?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        // Opens this app's system details page, built from the package name, where contact access
        // can be granted; launch failures are ignored.
        if (needsAccess) {
            TextButton(onClick = {
                runCatching { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))) }
            }, modifier = Modifier.padding(horizontal = 8.dp), content = HomeLabels.`lambda$625382`)
        }
        // Recomputed only when the book or the query changes, not on every recomposition.
        val shown = remember(contacts, query.value) { ContactBook.search(contacts, query.value) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // The people texted most, from the phone's sent texts.
            item(key = "frequent") {
                Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // A chosen number that belongs to a contact opens that contact. Otherwise a
                    // new contact opens, pre-filled with the number.
                    FrequentContactsCard(
                        onSelect = { number ->
                            ContactBook.findByNumber(contacts, number)?.let { viewing.value = it.lookup }
                                ?: run { creatingNumber = number; creating = true }
                        },
                        onMessage = onMessage,
                        onContacts = { phoneContacts = true },
                    )
                }
            }
            // The empty card and the thank-you card never show together. The thank-you card needs
            // a non-empty book and a snapshot whose thanked is false; a null snapshot gives null
            // == false, which is false, so no card shows.
            if (contacts.isEmpty()) {
                item(key = "empty") { EmptyContactsCard(onAdd = { creatingNumber = null; creating = true }, onInvite = { inviting = true }) }
            } else if (ContactBookCache.snapshot?.thanked == false) {
                item(key = "thanks") {
                    ThanksCard(onDone = {
                        scope.launch {
                            // Stores thanked = true and caches the new book, so the card does not
                            // come back.
                            runCatching { store.update { it.with(thanked = true) } }.onSuccess { ContactBookCache.set(it) }
                        }
                    })
                }
            }
            // Section headers and contact rows follow the fixed items, built from the filtered
            // list.
            contactRows(shown, viewing)
        }
    }

    // If the stored lookup no longer matches any contact, nothing is drawn for it.
    viewing.value?.let { lookup ->
        contacts.firstOrNull { it.lookup == lookup }?.let { contact ->
            ContactDetail(
                contact = contact,
                onBack = { viewing.value = null },
                onEdit = { editing = contact },
                onMessage = onMessage,
                onRemove = {
                    viewing.value = null
                    scope.launch {
                        // viewing was cleared before this coroutine starts, so the detail closes
                        // even if the write then fails; a failure shows the save error on the home
                        // list.
                        runCatching { store.update { ContactBook.remove(it, contact) } }.onSuccess { ContactBookCache.set(it) }
                            .onFailure { problem = context.getString(R.string.call_contact_save_failed) }
                    }
                },
                onUnlink = { save(contact.copy(username = null, accountId = null, edited = true)) },
                onLinkUsername = { editing = contact },
                onFavourite = {
                    scope.launch {
                        // Flips the favourite value that the contact had when this detail view was
                        // composed.
                        runCatching { store.update { ContactBook.setFavourite(it, contact.lookup, !contact.favourite) } }.onSuccess { ContactBookCache.set(it) }
                    }
                },
            )
        }
    }
    // When both are set, editing wins as the existing contact; creatingNumber only pre-fills a new
    // one.
    if (creating || editing != null) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            ContactEditScreen(
                existing = editing,
                otherContacts = contacts,
                privatePeers = peers,
                onBack = { editing = null; creating = false },
                onSave = save,
                initialNumber = creatingNumber,
            )
        }
    }
    if (inviting) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            InviteFlow(all = contacts, preselected = emptyList(), onDone = { inviting = false })
        }
    }
    // Choosing to message from the phone contacts closes that screen before handing the number on.
    if (phoneContacts) PhoneContactsScreen(onBack = { phoneContacts = false }, onMessage = { number -> phoneContacts = false; onMessage(number) })
    // On confirm, the dialog closes first, and clearContacts then runs in the screen's coroutine
    // scope with the store and the query state.
    if (confirmRemoveAll) {
        AppAlertDialog(
            onDismissRequest = { confirmRemoveAll = false },
            title = HomeLabels.`lambda$234993`,
            text = HomeLabels.`lambda$249513394`,
            confirmButton = {
                TextButton(onClick = {
                    confirmRemoveAll = false
                    scope.launch { clearContacts(store, query) }
                }, content = HomeLabels.`lambda$1416461098`)
            },
            dismissButton = { TextButton(onClick = { confirmRemoveAll = false }, content = HomeLabels.`lambda$1915017900`) },
        )
    }
}

/**
 * Builds one header item per letter group from ContactBook.sections. Header keys are "section:"
 * plus the letter and row keys are lookups, so lookups must be unique across the whole list, as
 * the lazy list requires unique keys.
 */
private fun LazyListScope.contactRows(shown: List<BookContact>, viewing: androidx.compose.runtime.MutableState<String?>) {
    // A header per letter, with "#" last.
    ContactBook.sections(shown).forEach { (letter, people) ->
        item(key = "section:$letter") { CallsSectionTitle(letter.toString()) }
        // Each row gets the shared viewing state itself rather than a callback.
        items(people, key = { it.lookup }) { contact -> ContactItem(contact, viewing) }
    }
}

/** Shown while the book is empty: add someone by hand, or invite friends. */
@Composable
private fun EmptyContactsCard(onAdd: () -> Unit, onInvite: () -> Unit) {
    // Both the first and last buttons call onAdd; the middle one starts the invite flow.
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.call_contacts_empty), style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = onAdd, content = HomeLabels.`lambda$_1382703039`)
        OutlinedButton(onClick = onInvite, content = HomeLabels.`lambda$1688897385`)
        TextButton(onClick = onAdd, content = HomeLabels.`lambda$_214579191`)
    }
}

/** The one-time thank-you for building the book here, with what it means for privacy. */
@Composable
private fun ThanksCard(onDone: () -> Unit) {
    Surface(Modifier.fillMaxWidth().padding(16.dp), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                HomeLabels.`lambda$23392879`()
                Spacer(Modifier.width(8.dp))
                HomeLabels.`lambda$272671280`()
            }
            HomeLabels.`lambda$521949681`()
            // The caller's onDone stores the thanked flag; this card keeps no state of its own.
            TextButton(onClick = onDone, content = HomeLabels.`lambda$_2107513109`)
        }
    }
}

/** One contact: its numbers (text or call each), and what can be done with the contact. */
@Composable
private fun ContactDetail(
    contact: BookContact,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onMessage: (String) -> Unit,
    onRemove: () -> Unit,
    onUnlink: () -> Unit,
    onLinkUsername: () -> Unit,
    onFavourite: () -> Unit,
) {
    val context = LocalContext.current
    // Menu and removal-confirmation state is local, so it resets when the detail is closed and
    // reopened.
    var menu by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = HomeLabels.`lambda$350105946`)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onEdit, content = HomeLabels.`lambda$_1244897246`)
                Box {
                    IconButton(onClick = { menu = true }, content = HomeLabels.`lambda$_2006287020`)
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // The label follows the contact's current favourite flag: remove when set,
                        // add when not.
                        DropdownMenuItem(text = { Text(stringResource(if (contact.favourite) R.string.call_reactions_remove_fav else R.string.call_add_favourite)) }, onClick = {
                            menu = false
                            onFavourite()
                        })
                        // Opens the phone's full contact editor, pre-filled from this contact;
                        // launch failures are ignored.
                        DropdownMenuItem(text = HomeLabels.`lambda$_13702985`, onClick = {
                            menu = false
                            runCatching { context.startActivity(ContactEditor.createFull(contact)) }
                        })
                        // Shown only for contacts with local false; ContactEditor.view may still
                        // return null, and then nothing happens.
                        if (!contact.local) {
                            DropdownMenuItem(text = HomeLabels.`lambda$2136894720`, onClick = {
                                menu = false
                                ContactEditor.view(contact)?.let { runCatching { context.startActivity(it) } }
                            })
                        }
                        // Starts the same ContactEditor.createFull intent as the earlier item.
                        DropdownMenuItem(text = HomeLabels.`lambda$_98763209`, onClick = {
                            menu = false
                            runCatching { context.startActivity(ContactEditor.createFull(contact)) }
                        })
                        // Encodes name, numbers and e-mails as a vCard. The bytes are decoded as
                        // UTF-8 and shared as text with type text/x-vcard through a chooser with
                        // no title.
                        DropdownMenuItem(text = HomeLabels.`lambda$_1359571336`, onClick = {
                            menu = false
                            val card = ContactVCard.encode(ContactCard(contact.name, contact.numbers, emails = contact.emails))
                            runCatching {
                                context.startActivity(
                                    Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_TEXT, String(card, Charsets.UTF_8)), null)
                                )
                            }
                        })
                        DropdownMenuItem(text = HomeLabels.`lambda$83318876`, onClick = { menu = false; confirmRemove = true })
                    }
                }
            }
            Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The avatar is keyed by accountId when linked and by lookup otherwise, drawn at
                // size 96.
                PersonAvatar(contact.name, contact.accountId ?: contact.lookup, contact.photoJpeg, 96)
                Text(contact.name, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(top = 10.dp))
            }
            // Each number shows its translated label, a fixed content row and a message button
            // that passes the number to onMessage.
            contact.phones.forEach { phone ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(phone.value, style = MaterialTheme.typography.bodyLarge)
                        Text(contactLabelText(phone.label), style = MaterialTheme.typography.bodySmall)
                    }
                    Row(content = HomeLabels.`lambda$1032176298`)
                    TextButton(onClick = { onMessage(phone.value) }) { Text(stringResource(R.string.action_message)) }
                }
            }
            contact.mails.forEach { mail ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)) {
                    Text(mail.value, Modifier.weight(1f))
                    Row(content = HomeLabels.`lambda$_1596917303`)
                }
            }
            // Notes appear only when they hold more than whitespace.
            if (contact.notes.isNotBlank()) Text(contact.notes, Modifier.padding(20.dp))
            Row(Modifier.padding(horizontal = 12.dp)) {
                // A contact counts as linked when it has a username or an accountId; the @name
                // shows only when a username exists.
                if (contact.username != null || contact.accountId != null) {
                    contact.username?.let { Text("@$it", Modifier.padding(8.dp)) }
                    TextButton(onClick = onUnlink, content = HomeLabels.`lambda$_185929988`)
                } else {
                    TextButton(onClick = onLinkUsername, content = HomeLabels.`lambda$_969307250`)
                }
            }
        }
    }
    // Confirming closes the dialog before onRemove runs.
    if (confirmRemove) {
        AppAlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text(contact.name) },
            confirmButton = { TextButton(onClick = { confirmRemove = false; onRemove() }, content = HomeLabels.`lambda$601338256`) },
            dismissButton = { TextButton(onClick = { confirmRemove = false }, content = HomeLabels.`lambda$366064718`) },
        )
    }
}

/** The label of a number or address as shown: the four standard labels translated, others as typed. */
@Composable
fun contactLabelText(label: String): String = when (label) {
    // Only these four constants are translated; a custom label such as "Boat" is returned
    // unchanged.
    ContactBook.MOBILE -> stringResource(R.string.contact_label_mobile)
    ContactBook.WORK -> stringResource(R.string.contact_label_work)
    ContactBook.HOME -> stringResource(R.string.contact_label_home)
    ContactBook.OTHER -> stringResource(R.string.contact_label_other)
    else -> label
}

/**
 * Adds or edits one contact of the app's book: name, numbers, e-mails, addresses, notes and the
 * CarrierMSG username. Back with unsaved changes asks before discarding. The initial values fill a
 * new contact (from a call, a number or a private peer).
 */
@Composable
fun ContactEditScreen(
    existing: BookContact?,
    otherContacts: List<BookContact>,
    privatePeers: List<PrivatePeer>,
    onBack: () -> Unit,
    onSave: (BookContact) -> Unit,
    modifier: Modifier = Modifier,
    initialNumber: String? = null,
    initialName: String? = null,
    initialUsername: String? = null,
    initialServerAddPeer: String? = null,
    initialAvatarJpeg: ByteArray? = null,
) {
    // The peer is matched by the existing contact's accountId, or else by initialServerAddPeer. It
    // fills name, username and photo only where neither the existing contact nor an explicit
    // initial value gives one.
    val peer = privatePeers.firstOrNull { it.accountId == (existing?.accountId ?: initialServerAddPeer) }
    // remember has no keys: every field is seeded once from existing, then initial values, then
    // the peer, then empty; later changes to these arguments do not reset what was typed.
    var name by remember { mutableStateOf(existing?.name ?: initialName ?: peer?.title.orEmpty()) }
    // A new contact with initialNumber "555" starts with one mobile row holding 555; without it,
    // it starts with none.
    var phones by remember { mutableStateOf(existing?.phones ?: listOfNotNull(initialNumber?.let { LabeledValue(ContactBook.MOBILE, it) })) }
    var mails by remember { mutableStateOf(existing?.mails ?: emptyList()) }
    var addresses by remember { mutableStateOf(existing?.addresses ?: emptyList()) }
    var notes by remember { mutableStateOf(existing?.notes.orEmpty()) }
    var username by remember { mutableStateOf(existing?.username ?: initialUsername ?: peer?.username.orEmpty()) }
    var photo by remember { mutableStateOf(existing?.photoJpeg ?: initialAvatarJpeg ?: peer?.avatarJpeg) }
    // Index of the phone row whose label dialog is open; null when the dialog is closed.
    var labelFor by remember { mutableStateOf<Int?>(null) }
    var customLabel by remember { mutableStateOf("") }
    var confirmDiscard by remember { mutableStateOf(false) }
    // Set by the unlink button; while true, the draft's accountId is forced to null.
    var unlinked by remember { mutableStateOf(false) }
    // Remembered so a new contact keeps one lookup across recompositions; a fresh one on each pass
    // would change the draft every time.
    val newLookup = remember { ContactBook.newLocalLookup() }
    // Recomputed each recomposition from the raw field; it feeds both the draft and the field's
    // error flag.
    val cleanUsername = ContactBook.cleanUsername(username)
    // Rebuilt on every recomposition from the fields. Blank rows are dropped and the name is
    // trimmed. A username that is empty or invalid becomes null, so an invalid entry is saved as
    // no username rather than blocking the save.
    val draft = BookContact(
        id = existing?.id ?: 0L,
        lookup = existing?.lookup ?: newLookup,
        name = name.trim(),
        phones = phones.filter { it.value.isNotBlank() },
        mails = mails.filter { it.value.isNotBlank() },
        photoJpeg = photo,
        username = cleanUsername.takeIf { it.isNotEmpty() && ContactBook.validUsername(it) },
        accountId = if (unlinked) null else existing?.accountId ?: initialServerAddPeer,
        addresses = addresses.filter { it.value.isNotBlank() },
        notes = notes,
        favourite = existing?.favourite ?: false,
        edited = existing != null,
        local = existing?.local ?: true,
    )
    // A new contact always counts as changed; an existing one counts only when the rebuilt draft
    // differs from it.
    val dirty = existing == null || draft != existing
    // A name is needed, and two contacts may not share a CarrierMSG username.
    val duplicate = draft.username != null && otherContacts.any { it.lookup != draft.lookup && it.username.equals(draft.username, ignoreCase = true) }
    // Saving needs a non-empty trimmed name and no username clash.
    val canSave = draft.name.isNotEmpty() && !duplicate
    // Asks before leaving only when something would be lost: an edited existing contact, or a new
    // one with a name. A new contact with numbers typed but a blank name is dropped without
    // asking.
    BackHandler { if (dirty && (existing != null || name.isNotBlank())) confirmDiscard = true else onBack() }

    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The cancel icon follows the same rule as back.
            IconButton(onClick = { if (dirty && (existing != null || name.isNotBlank())) confirmDiscard = true else onBack() }, content = EditLabels.cancelIcon)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { onSave(draft) }, enabled = canSave, content = EditLabels.saveButtonLabel)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) {
            item(key = "photo") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows "?" while the name is blank, keyed like the detail view's avatar.
                    PersonAvatar(name.ifBlank { "?" }, draft.accountId ?: draft.lookup, photo, 72)
                    if (photo != null) TextButton(onClick = { photo = null }, content = EditLabels.removePhotoLabel)
                }
            }
            item(key = "name") {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = EditLabels.nameLabel, singleLine = true)
            }
            item(key = "phones-title", content = EditLabels.phoneNumbersSectionItem)
            // Only phones get a label picker; e-mails and addresses keep the label given when
            // their row was added.
            labeledRows("phone", phones, { phones = it }, { labelFor = it })
            item(key = "mails-title", content = EditLabels.emailsSectionItem)
            labeledRows("mail", mails, { mails = it }, null)
            item(key = "addresses-title", content = EditLabels.addressesSectionItem)
            labeledRows("address", addresses, { addresses = it }, null)
            item(key = "notes-title", content = EditLabels.notesSectionItem)
            item(key = "notes") {
                OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), placeholder = EditLabels.notesPlaceholder)
            }
            item(key = "carriermsg-title", content = EditLabels.carrierMsgSectionItem)
            item(key = "username") {
                // This row shows while the draft has an account. Unlinking clears the username and
                // sets unlinked, which makes accountId null and hides the row on the next
                // recomposition.
                if (draft.accountId != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        EditLabels.theirUsernameWithDirection()
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = { username = ""; unlinked = true }, content = EditLabels.unlinkLabel)
                    }
                }
                // Flags a username clash, or a non-empty name that fails validation.
                OutlinedTextField(
                    username, { username = it }, Modifier.fillMaxWidth(),
                    label = EditLabels.theirUsernameLabel, leadingIcon = EditLabels.atSign, singleLine = true,
                    isError = duplicate || (cleanUsername.isNotEmpty() && !ContactBook.validUsername(cleanUsername)),
                )
            }
        }
    }
    labelFor?.let { index ->
        AppAlertDialog(
            onDismissRequest = { labelFor = null },
            title = EditLabels.customLabelTitle,
            text = {
                Column {
                    // Picking a standard label updates only the phone at the chosen index and
                    // closes the dialog.
                    ContactBook.LABELS.forEach { option ->
                        Text(contactLabelText(option), Modifier.fillMaxWidth().clickable {
                            phones = phones.mapIndexed { i, v -> if (i == index) v.copy(label = option) else v }
                            labelFor = null
                        }.padding(10.dp))
                    }
                    EditLabels.customLabelText()
                    // A custom label is capped at 30 characters; it is trimmed and cleared once
                    // used.
                    OutlinedTextField(customLabel, { customLabel = it.take(30) }, placeholder = EditLabels.customLabelHint, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(enabled = customLabel.isNotBlank(), onClick = {
                    phones = phones.mapIndexed { i, v -> if (i == index) v.copy(label = customLabel.trim()) else v }
                    customLabel = ""
                    labelFor = null
                }, content = EditLabels.useLabel)
            },
            dismissButton = { TextButton(onClick = { labelFor = null }, content = EditLabels.cancelTextButtonLabel) },
        )
    }
    // Discarding calls onBack without saving; keeping editing only closes the dialog.
    if (confirmDiscard) {
        AppAlertDialog(
            onDismissRequest = { confirmDiscard = false },
            title = EditLabels.discardTitle,
            confirmButton = { TextButton(onClick = { confirmDiscard = false; onBack() }, content = EditLabels.discardTextButtonLabel) },
            dismissButton = { TextButton(onClick = { confirmDiscard = false }, content = EditLabels.keepEditingLabel) },
        )
    }
}

/** Editable rows of labelled values with an empty row to add one more; [onLabel] picks a label. */
private fun LazyListScope.labeledRows(
    kind: String,
    values: List<LabeledValue>,
    onChange: (List<LabeledValue>) -> Unit,
    onLabel: ((Int) -> Unit)?,
) {
    // One extra empty row is always appended, so there is always somewhere to type a new value.
    // Its label is only a placeholder until typing adds it to the list.
    val rows = values + LabeledValue(ContactBook.MOBILE, "")
    // Keys are the kind plus the position, so rows keep their identity by index.
    items(rows.size, key = { "$kind:$it" }) { index ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                rows[index].value,
                { text ->
                    onChange(
                        if (index < values.size) values.mapIndexed { i, v -> if (i == index) v.copy(value = text) else v }
                        else values + LabeledValue(if (kind == "phone") ContactBook.MOBILE else ContactBook.HOME, text)
                    )
                },
                Modifier.weight(1f),
                singleLine = kind != "address",
            )
            // Label controls appear only for real entries, not the trailing empty row, and only
            // when a picker is given.
            if (onLabel != null && index < values.size) {
                TextButton(onClick = { onLabel(index) }) { Text(contactLabelText(rows[index].label)) }
                IconButton(onClick = { onLabel(index) }, content = EditLabels.changeLabelIcon)
            }
        }
    }
}
