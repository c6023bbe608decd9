/*
 * The Phone section: recents, frequent people and people on CarrierMSG, a new-call sheet with
 * number entry and suggestions, per-person call options, call history upkeep (clear, auto-delete,
 * undo) and the phone services dialog. Carrier numbers go through the carrier call review;
 * people on CarrierMSG get a private call.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.CallRecents
import com.renvotro.midnightmessenger.calling.RecentCall
import com.renvotro.midnightmessenger.contacts.BookContact
import com.renvotro.midnightmessenger.contacts.CallPeople
import com.renvotro.midnightmessenger.contacts.CallPerson
import com.renvotro.midnightmessenger.contacts.ContactBook
import com.renvotro.midnightmessenger.contacts.ContactBookStore
import com.renvotro.midnightmessenger.contacts.PrivatePeer
import com.renvotro.midnightmessenger.favouritesChangedSnackbar
import com.renvotro.midnightmessenger.signal.SignalCalls
import com.renvotro.midnightmessenger.signal.SignalMessaging
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Builds the Phone tab: a top bar with contacts, services and a menu, a list of favourites,
 * frequent people, messaging contacts and recents, and the sheets and dialogs drawn over it.
 * SecurePhoneScreen creates three shared MutableState holders (carrierNumber, person, findNote)
 * and passes them down, so rows deep inside the list open things just by writing to them. A
 * non-empty carrierNumber shows CarrierCallReview, and a non-null person shows CallOptionsSheet.
 * Every call path routes the same way: an account id goes to privateCall, otherwise the first
 * phone number goes to the carrier review. Recents come from CallRecents flows, contacts come from
 * ContactBookCache, and Singletons holds prebuilt composable lambdas for the fixed labels and
 * icons.
 */
private val Singletons = ComposableSingletonsSecurePhoneScreenKt

/**
 * The Phone section. [onOpenContacts] opens the contacts route; [onMessageNumber] starts a text
 * to a number; [onRequestSmsRole] asks to become the texting app from the services dialog.
 */
@Composable
fun SecurePhoneScreen(
    carrierReady: Boolean,
    onOpenContacts: () -> Unit,
    onMessageNumber: (String) -> Unit,
    onRequestSmsRole: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One host serves both the undo offer after a delete and the favourites-changed message, so a
    // newer message queues behind one that is still showing.
    val snackbar = remember { SnackbarHostState() }
    // This is null until CallRecents has loaded, and the list shows that as its loading row; the
    // enabled flag then falls back to true.
    val recents by CallRecents.state.collectAsState()
    // A positive count means an undo is on offer. Each new value restarts the LaunchedEffect
    // below.
    val undoOffer by CallRecents.undoOffer.collectAsState()
    // Each flag shows one dialog or sheet. The services dialog clears its own flag before it sets
    // one of showSetup, showSms or showRcs, so only one of them is up at a time.
    var showServices by remember { mutableStateOf(false) }
    var showSetup by remember { mutableStateOf(false) }
    var showSms by remember { mutableStateOf(false) }
    var showRcs by remember { mutableStateOf(false) }
    var showNewCall by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // The number waiting in the carrier call review, and the person whose options are open.
    val carrierNumber = remember { mutableStateOf("") }
    val person = remember { mutableStateOf<CallPerson?>(null) }
    // Text tied to searching in the list rows; openPerson resets it to empty whenever a person is
    // opened.
    val findNote = remember { mutableStateOf("") }
    // One lambda taking (accountId, video), shared by the top bar sheets, the list rows and the
    // recents call-back.
    val privateCall: (String, Boolean) -> Unit = { accountId, video -> SignalCalls.start(context, accountId, video) }

    // Seen once the tab shows, so the missed-call badge clears.
    LaunchedEffect(Unit) { CallRecents.markSeen() }
    // A delete offers an undo for as long as the offer stands.
    LaunchedEffect(undoOffer) {
        // A zero or negative count shows nothing. Because the effect is keyed on the count, a new
        // offer cancels the wait on the previous snackbar, so only the newest delete can be
        // undone.
        if (undoOffer > 0) {
            val result = snackbar.showSnackbar(
                context.getString(R.string.call_history_deleted),
                context.getString(R.string.call_history_undo),
                duration = SnackbarDuration.Long,
            )
            // Only the action button undoes; a timeout or a swipe-away dismissal leaves the delete
            // in place.
            if (result == SnackbarResult.ActionPerformed) CallRecents.undo()
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.call_phone_title),
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.weight(1f).padding(horizontal = 14.dp),
                )
                IconButton(onClick = onOpenContacts, content = Singletons.`lambda$_1330329762`)
                IconButton(onClick = { showServices = true }, content = Singletons.`lambda$_1644770091`)
                Box {
                    IconButton(onClick = { menuOpen = true }, content = Singletons.`lambda$127524822`)
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Clear history only raises the confirmation dialog; CallRecents.clear
                        // runs from that dialog's confirm button.
                        DropdownMenuItem(text = Singletons.`lambda$822902355`, onClick = { menuOpen = false; confirmClear = true })
                        // For example, 30 becomes 0, while 0, 7 or not-yet-loaded recents all
                        // become 30.
                        DropdownMenuItem(text = Singletons.`lambda$_556594738`, onClick = {
                            menuOpen = false
                            // Auto-delete keeps 30 days; choosing it again turns it off.
                            CallRecents.setAutoDelete(if ((recents?.autoDeleteDays ?: 0) == 30) 0 else 30)
                        })
                        // While recents are still loading, this counts as on, so the item offers
                        // to turn recents off.
                        val recentsOn = recents?.enabled ?: true
                        DropdownMenuItem(
                            text = { Text(stringResource(if (recentsOn) R.string.call_recents_turn_off else R.string.call_recents_turn_on)) },
                            onClick = { menuOpen = false; CallRecents.setEnabled(!recentsOn) },
                        )
                    }
                }
            }
            // The shared holders go into the list, so its rows can open a person, start the
            // carrier review or reset findNote without any callback back up to this screen.
            CallsTabUi(
                recents = recents?.calls,
                recentsOn = recents?.enabled ?: true,
                person = person,
                findNote = findNote,
                carrierNumber = carrierNumber,
                privateCall = privateCall,
                onNewCall = { showNewCall = true },
                onFavouritesChanged = { scope.launch { favouritesChangedSnackbar(snackbar, context) } },
                modifier = Modifier.weight(1f),
            )
        }
        // Placed after the Column inside the Box, so it draws on top of the list, aligned to the
        // bottom.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    if (showNewCall) {
        // Every action closes the sheet first. onCall ignores the video flag for carrier numbers,
        // and a person with neither an account id nor a phone just closes the sheet.
        NewCallSheet(
            onDismiss = { showNewCall = false },
            onCallNumber = { number -> showNewCall = false; carrierNumber.value = number },
            onMessageNumber = { number -> showNewCall = false; onMessageNumber(number) },
            onOpen = { who -> showNewCall = false; person.value = who },
            onCall = { who, video ->
                showNewCall = false
                val accountId = who.accountId
                if (accountId != null) privateCall(accountId, video)
                else who.phones.firstOrNull()?.let { carrierNumber.value = it.value }
            },
        )
    }
    // Each callback clears person before acting, which hides the sheet. View contact passes the
    // contact's lookup key, or the name when there is no contact, through ContactsRequest.open
    // before navigating.
    person.value?.let { who ->
        CallOptionsSheet(
            person = who,
            onDismiss = { person.value = null },
            onCall = { video ->
                person.value = null
                val accountId = who.accountId
                if (accountId != null) privateCall(accountId, video)
                else who.phones.firstOrNull()?.let { carrierNumber.value = it.value }
            },
            onMessage = { number -> person.value = null; onMessageNumber(number) },
            onViewContact = {
                person.value = null
                ContactsRequest.open = who.contact?.lookup ?: who.name
                onOpenContacts()
            },
        )
    }
    // The empty string means no review is open, and the review's close callback sets it back to
    // empty.
    if (carrierNumber.value.isNotEmpty()) {
        CarrierCallReview(carrierNumber.value) { carrierNumber.value = "" }
    }
    // History is cleared only from the confirm button; dismissing the dialog or pressing the other
    // button just closes it.
    if (confirmClear) {
        AppAlertDialog(
            onDismissRequest = { confirmClear = false },
            title = Singletons.`lambda$1351697324`,
            text = Singletons.`lambda$_471489939`,
            confirmButton = {
                TextButton(onClick = { confirmClear = false; CallRecents.clear() }, content = Singletons.`lambda$1719853029`)
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }, content = Singletons.`lambda$_1926521497`) },
        )
    }
    // Each button closes this dialog before raising its own, and the close button only hides it.
    if (showServices) {
        AppAlertDialog(
            onDismissRequest = { showServices = false },
            title = Singletons.`lambda$_1215010972`,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { showServices = false; showSetup = true }, modifier = Modifier.fillMaxWidth(), content = Singletons.`lambda$_1336794640`)
                    OutlinedButton(onClick = { showServices = false; showSms = true }, modifier = Modifier.fillMaxWidth(), content = Singletons.`lambda$_152281390`)
                    OutlinedButton(onClick = { showServices = false; showRcs = true }, modifier = Modifier.fillMaxWidth(), content = Singletons.`lambda$109024729`)
                }
            },
            confirmButton = { TextButton(onClick = { showServices = false }, content = Singletons.`lambda$_699055557`) },
        )
    }
    if (showSetup) PhoneSetupDialog(onClose = { showSetup = false })
    // Starting a text from here passes an empty number to onMessageNumber and closes the dialog;
    // asking for access leaves the dialog open.
    if (showSms) {
        SmsSetupDialog(
            onRequestAccess = onRequestSmsRole,
            onStartSms = { showSms = false; onMessageNumber("") },
            onClose = { showSms = false },
        )
    }
    if (showRcs) RcsStatusDialog(onClose = { showRcs = false })
}

/**
 * The Phone tab's list: the new-call row, frequent people, people on CarrierMSG from the contact
 * book, the recents (swipe a row to call or delete) and the closing notes.
 */
@Composable
internal fun CallsTabUi(
    recents: List<RecentCall>?,
    recentsOn: Boolean,
    person: MutableState<CallPerson?>,
    findNote: MutableState<String>,
    carrierNumber: MutableState<String>,
    privateCall: (String, Boolean) -> Unit,
    onNewCall: () -> Unit,
    onFavouritesChanged: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val reduced = rememberReducedMotion()
    val contacts = rememberContactBook()
    val peers = rememberPrivatePeers()
    // The favourite order is part of the remember key, so a reorder rebuilds the favourites even
    // when the contact list itself is unchanged.
    val snapshot = ContactBookCache.snapshot
    val favourites = remember(contacts, peers, snapshot?.favouriteOrder) {
        // Each favourite contact becomes a CallPerson, matched against the messaging peers, in the
        // stored favourite order.
        ContactBook.favourites(contacts, snapshot?.favouriteOrder.orEmpty()).map { CallPeople.fromContact(it, peers) }
    }
    // The favourites are passed in as well; NewCallSheet passes an empty list here instead.
    val frequent = rememberFrequentPeople(recents.orEmpty(), contacts, peers, favourites)
    // Only contacts that CallPeople marks as onMidnight make up this section. It is rebuilt only
    // when the contacts or peers change.
    val onMidnight = remember(contacts, peers) {
        contacts.map { CallPeople.fromContact(it, peers) }.filter { it.onMidnight }
    }
    val scope = rememberCoroutineScope()
    // Built on the application context, and remembered per context, so it does not hold on to the
    // activity.
    val store = remember(context) { ContactBookStore(context.applicationContext) }
    LazyColumn(modifier.fillMaxWidth()) {
        // Each fixed item has a stable key, so the list keeps each row's state and scroll position
        // as sections appear and disappear.
        item(key = "new-call") {
            Box(Modifier.fillMaxWidth().clickable(onClick = onNewCall)) { ComposableSingletonsCallsTabUi.`lambda$1295430030`() }
        }
        if (favourites.isNotEmpty()) {
            item(key = "favourites") {
                FavouritesRow(
                    favourites = favourites,
                    onOpen = { person.value = it },
                    onAdd = { ContactsRequest.open = "" },
                    onMove = { lookup, to ->
                        scope.launch {
                            // If the update throws, the cache and the snackbar stay untouched. On
                            // success, the book returned by update replaces the cache and the
                            // favourites-changed message shows.
                            runCatching { store.update { ContactBook.moveFavourite(it, lookup, to) } }
                                .onSuccess { ContactBookCache.set(it); onFavouritesChanged() }
                        }
                    },
                )
            }
        }
        if (frequent.isNotEmpty()) {
            item(key = "frequent-title", content = ComposableSingletonsCallsTabUi.`lambda$1807374645`)
            item(key = "frequent") { FrequentGrid(frequent) { person.value = it } }
        }
        if (onMidnight.isNotEmpty()) {
            item(key = "people-title", content = ComposableSingletonsCallsTabUi.`lambda$-454920044`)
            // The people rows receive focus, keyboard and the shared holders, so tapping a row
            // goes through openPerson. A person without a key falls back to their index, for
            // example "person:3".
            val rows = SecurePhoneItemsContent(onMidnight, focus, keyboard, reduced, findNote, person)
            items(onMidnight.size, key = { "person:" + (CallPeople.personKey(onMidnight[it]) ?: it.toString()) }) { index -> rows(this, index) }
        }
        when {
            !recentsOn -> item(key = "recents-off", content = Singletons.`lambda$_281367561`)
            recents == null -> item(key = "recents-loading", content = Singletons.`lambda$822324302`)
            recents.isNotEmpty() -> {
                item(key = "swipe-hint", content = Singletons.`lambda$_947570793`)
                val rows = RecentCallItemsContent(recents, contacts, peers, reduced, focus, keyboard, privateCall, findNote, person, carrierNumber)
                // Each key is built from the call's id, and LazyColumn throws on duplicate keys,
                // so every id in recents must be unique.
                items(recents.size, key = { "recent:" + recents[it].id }) { index -> rows(this, index) }
            }
        }
        // These two closing rows always show, whatever state recents are in.
        item(key = "ring-hint", content = Singletons.`lambda$_1494811050`)
        item(key = "footer", content = Singletons.`lambda$_13515760`)
    }
}

/** A section heading inside the calls list, read as a heading by screen readers. */
@Composable
fun CallsSectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/** The contacts of the app's own contact book, loaded once per process. */
@Composable
internal fun rememberContactBook(): List<BookContact> {
    val context = LocalContext.current
    // The load is launched each time this composable enters composition. Until the snapshot
    // exists, callers get an empty list.
    LaunchedEffect(Unit) { ContactBookCache.load(ContactBookStore(context.applicationContext)) }
    return ContactBookCache.snapshot?.contacts ?: emptyList()
}

/** The people known to private messaging, as call peers; refreshed when messaging changes. */
@Composable
internal fun rememberPrivatePeers(): List<PrivatePeer> {
    val state by SignalMessaging.state.collectAsState()
    // The producer relaunches whenever the messaging state changes, and it starts from an empty
    // list. Each contact's account id, username, display name and avatar are copied into a
    // PrivatePeer.
    return produceState(emptyList<PrivatePeer>(), state) {
        value = SignalMessaging.contactList().map { PrivatePeer(it.accountId, it.username, it.displayName, it.avatarJpeg) }
    }.value
}

/** Opens a person's call options, putting the keyboard and any search focus away first. */
internal fun FocusManager.openPerson(
    keyboard: SoftwareKeyboardController?,
    findNote: MutableState<String>,
    person: MutableState<CallPerson?>,
    target: CallPerson,
) {
    // Focus and the keyboard are put away before the sheet appears, and the search note is
    // cleared, so the sheet opens with no leftover search.
    clearFocus()
    keyboard?.hide()
    findNote.value = ""
    person.value = target
}

/**
 * Calls back from a recents row: a private call for someone on CarrierMSG (video when the missed
 * call was video), else the carrier review for the row's number; a row with neither opens the
 * person instead.
 */
internal fun FocusManager.callBackNumber(
    keyboard: SoftwareKeyboardController?,
    privateCall: (String, Boolean) -> Unit,
    carrierNumber: MutableState<String>,
    findNote: MutableState<String>,
    person: MutableState<CallPerson?>,
    call: RecentCall,
    who: CallPerson,
) {
    clearFocus()
    keyboard?.hide()
    // The row's own account id and number win over the person's. For example, a row with only a
    // number, for a person who has an account id, still starts a private call, using the row's
    // video flag.
    val accountId = call.accountId ?: who.accountId
    val number = call.number ?: who.phones.firstOrNull()?.value
    when {
        accountId != null -> privateCall(accountId, call.video)
        // With no account id anywhere, the row's number, or else the person's first phone, goes to
        // the carrier review.
        number != null -> carrierNumber.value = number
        else -> openPerson(keyboard, findNote, person, who)
    }
}

/** The second line under a person: their username, else their first number, else "Contact". */
internal fun personSubtitle(person: CallPerson, contactLabel: String): String =
    person.username?.let { "@$it" } ?: person.phones.firstOrNull()?.value ?: contactLabel

/** One person in a list: avatar, name and subtitle. */
@Composable
internal fun PersonRow(person: CallPerson, subtitle: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar key falls back from the account id to the contact lookup key to the name, so
        // the same person keeps the same avatar across lists.
        PersonAvatar(person.name, person.accountId ?: person.contact?.lookup ?: person.name, person.photoJpeg, 44)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(person.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Dials a recents row's number in the phone's own dialer, for when the user wants the plain line. */
internal class CallNumberAction(private val call: RecentCall) : (Context) -> Unit {
    override fun invoke(context: Context) {
        // A row without a number does nothing.
        val number = call.number ?: return
        // runCatching swallows the failure when no app can handle ACTION_DIAL. Uri.fromParts
        // escapes the number into a tel: URI.
        runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))) }
    }
}

/**
 * One recents row: who, when and which way; tap opens the person, the call button calls back.
 * Swiping the row toward the call side calls back, the other way deletes it.
 */
@Composable
internal fun CallRecentRow(
    call: RecentCall,
    person: CallPerson,
    onOpen: () -> Unit,
    onCall: () -> Unit,
    onCallNumber: (Context) -> Unit,
) {
    val context = LocalContext.current
    var menu by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val haptic = rememberAppHaptic()
    // The row's horizontal drag distance, in pixels, that the swipe loop animates and the offset
    // modifier reads.
    val offset = remember { Animatable(0f) }
    // Updated on every size change and handed to the swipe loop, so the loop always works from the
    // row's current width.
    val widthPx = remember { mutableIntStateOf(0) }
    // Holding the callbacks as updated state lets the gesture loop, which is keyed only on rtl and
    // slop, call the latest onCall and delete without restarting mid-drag.
    val onCallRef = rememberUpdatedState(onCall)
    val onDeleteRef = rememberUpdatedState(RemoveRecentAction(call))
    // In right-to-left layouts the swipe directions are mirrored. Because this is a pointerInput
    // key, a change of layout direction restarts the gesture loop.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val slop = LocalViewConfiguration.current.touchSlop
    // Offset comes before the input modifiers, so the whole row, with its touch area, moves with
    // the drag. The clickable after pointerInput still handles plain taps.
    Row(
        Modifier.fillMaxWidth().onSizeChanged { widthPx.intValue = it.width }.offset { IntOffset(offset.value.roundToInt(), 0) }
            .pointerInput(rtl, slop) { awaitEachGesture { callSwipeRowPointerLoop(rtl, slop, offset, scope, haptic, widthPx, onCallRef, onDeleteRef) } }
            .clickable(onClick = onOpen).padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonAvatar(person.name, person.accountId ?: person.contact?.lookup ?: person.name, person.photoJpeg, 44)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(person.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "${call.direction.name.lowercase()} · ${java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(java.util.Date(call.at))}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        IconButton(onClick = onCall) {
            // The call button's icon follows whether the recorded call was video, but pressing it
            // always runs onCall.
            Icon(if (call.video) Icons.Default.Videocam else Icons.Default.Call, contentDescription = stringResource(R.string.action_call))
        }
        Box {
            IconButton(onClick = { menu = true }, content = Singletons.`lambda$127524822`)
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // The plain-number item appears only when the row has a number. It hands the row's
                // context to onCallNumber.
                if (call.number != null) {
                    DropdownMenuItem(text = { Text(call.number) }, onClick = { menu = false; onCallNumber(context) })
                }
                // Deleting from the menu runs the same RemoveRecentAction that the swipe uses.
                DropdownMenuItem(text = Singletons.`lambda$822902355`, onClick = { menu = false; RemoveRecentAction(call)() })
            }
        }
    }
}

/**
 * The new-call sheet: type a number (with matching contacts suggested), then call, text or add it;
 * below, recent and everyone-else people to call directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NewCallSheet(
    onDismiss: () -> Unit,
    onCallNumber: (String) -> Unit,
    onMessageNumber: (String) -> Unit,
    onOpen: (CallPerson) -> Unit,
    onCall: (CallPerson, Boolean) -> Unit,
) {
    var number by remember { mutableStateOf("") }
    val contacts = rememberContactBook()
    val peers = rememberPrivatePeers()
    val recents by CallRecents.state.collectAsState()
    // Recent people are built like the frequent list, but with no favourites passed in.
    val recentList = rememberFrequentPeople(recents?.calls.orEmpty(), contacts, peers, emptyList())
    val everyoneList = remember(contacts, peers, recentList) {
        // mapNotNull drops people without a key, so those are never in shown, and people without a
        // key always stay in everyoneList.
        val shown = recentList.mapNotNull(CallPeople::personKey).toSet()
        contacts.map { CallPeople.fromContact(it, peers) }.filter { CallPeople.personKey(it) !in shown }
    }
    // What is typed also finds people by name or @username, people only on CarrierMSG included.
    val found = remember(number, contacts, peers) { CallPeople.search(number, contacts, peers) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = number,
                onValueChange = { number = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = Singletons.`lambda$_1370565579`,
                trailingIcon = { if (number.isNotEmpty()) IconButton(onClick = { number = "" }, content = Singletons.`lambda$1198906107`) },
            )
            // Whitespace-only input counts as empty here. Every action below trims the number
            // before using it.
            if (number.isNotBlank()) {
                DialSuggestionsView(number, onCall = onCallNumber)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = { onCallNumber(number.trim()) }, content = Singletons.`lambda$_1211001530`)
                    IconButton(onClick = { onMessageNumber(number.trim()) }, content = Singletons.`lambda$_2041420127`)
                    // Add only stores the trimmed number in ContactsRequest.newNumber and closes
                    // the sheet; nothing here navigates.
                    TextButton(onClick = { ContactsRequest.newNumber = number.trim(); onDismiss() }, content = Singletons.`lambda$1386931832`)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Singletons.`lambda$1323011841`()
                    Spacer(Modifier.width(8.dp))
                    Singletons.`lambda$1800975040`()
                }
            }
        }
        LazyColumn(Modifier.fillMaxWidth()) {
            // The prefixes s:, r: and e: keep the keys apart when the same person appears in the
            // search results and in the recent or everyone lists.
            items(found, key = { "s:" + (CallPeople.personKey(it) ?: it.name) }) { SheetPerson(it, onOpen, onCall) }
            val recentItems = NewCallSheetItemContent4(recentList, onOpen, onCall)
            val recentKey = NewCallSheetKeyLambda2({ "r:" + (CallPeople.personKey(it as CallPerson) ?: it.name) }, recentList)
            items(
                recentList.size,
                key = { index -> recentKey(index) ?: index },
                contentType = NewCallSheetTypeLambda3(NewCallSheetNullLambda1, recentList),
            ) { index -> recentItems(this, index) }
            val everyoneItems = NewCallSheetItemContent8(everyoneList, onOpen, onCall)
            val everyoneKey = NewCallSheetKeyLambda6({ "e:" + (CallPeople.personKey(it as CallPerson) ?: it.name) }, everyoneList)
            items(
                everyoneList.size,
                key = { index -> everyoneKey(index) ?: index },
                contentType = NewCallSheetTypeLambda7(NewCallSheetNullLambda5, everyoneList),
            ) { index -> everyoneItems(this, index) }
        }
    }
}

/** One person in the new-call sheet, with voice and video call buttons. */
@Composable
internal fun SheetPerson(person: CallPerson, onOpen: (CallPerson) -> Unit, onCall: (CallPerson, Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onOpen(person) }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonAvatar(person.name, person.accountId ?: person.contact?.lookup ?: person.name, person.photoJpeg, 40)
        Spacer(Modifier.width(12.dp))
        Text(person.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        IconButton(onClick = { onCall(person, false) }) { Icon(Icons.Default.Call, stringResource(R.string.call_voice)) }
        // Video is offered only to people with an account id; the voice button is always there and
        // passes false.
        if (person.accountId != null) {
            IconButton(onClick = { onCall(person, true) }) { Icon(Icons.Default.Videocam, stringResource(R.string.call_video)) }
        }
    }
}

/**
 * A person's call options: voice and video (video only for people on CarrierMSG), text a number,
 * view or save the contact, invite someone not yet on CarrierMSG, or stop suggesting them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CallOptionsSheet(
    person: CallPerson,
    onDismiss: () -> Unit,
    onCall: (video: Boolean) -> Unit,
    onMessage: (String) -> Unit,
    onViewContact: () -> Unit,
) {
    val context = LocalContext.current
    // Holds the sheet's fixed button labels, used as button content below.
    val labels = ComposableSingletonsCallOptionsSheetKt
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PersonAvatar(person.name, person.accountId ?: person.contact?.lookup ?: person.name, person.photoJpeg, 48)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(person.name, style = MaterialTheme.typography.titleMedium)
                    Text(personSubtitle(person, stringResource(R.string.call_contact)), style = MaterialTheme.typography.bodySmall)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onCall(false) }, content = labels.`lambda$-1945999611`)
                // Video needs an account id, so carrier-only people get just the voice button.
                if (person.accountId != null) OutlinedButton(onClick = { onCall(true) }, content = labels.`lambda$-749894084`)
            }
            // Texting uses only the first phone number, and the button is hidden when the person
            // has no number.
            person.phones.firstOrNull()?.let { phone ->
                TextButton(onClick = { onMessage(phone.value) }) { Text(stringResource(R.string.call_message_number)) }
            }
            // A known contact can be viewed. Otherwise their first number, or the empty string, is
            // stored in ContactsRequest.newNumber for adding, and the sheet closes.
            if (person.contact != null) {
                TextButton(onClick = onViewContact, content = labels.`lambda$811736937`)
            } else {
                TextButton(onClick = {
                    ContactsRequest.newNumber = person.phones.firstOrNull()?.value ?: ""
                    onDismiss()
                }, content = labels.`lambda$58888951`)
            }
            // The invite carries the user's own username and goes to the share chooser. A failure
            // to start the chooser is swallowed, and the sheet closes either way.
            if (!person.onMidnight) {
                TextButton(onClick = {
                    val text = CallsInvite.text(context, SignalMessaging.myUsername())
                    runCatching {
                        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
                    }
                    onDismiss()
                }, content = labels.`lambda$1645579637`)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onDismiss, content = labels.`lambda$-1960475092`)
                // Stopping suggestions marks the person's key in CallRecents. A person without a
                // key just closes the sheet.
                TextButton(onClick = {
                    CallPeople.personKey(person)?.let { CallRecents.markSuggested(it) }
                    onDismiss()
                }, content = labels.`lambda$1900799405`)
            }
        }
    }
}
