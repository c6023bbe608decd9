/*
 * The app shell MainActivity draws: the sections (messages, phone, community, wallet, you, cells
 * and the routes profile, operator, contacts, network, founder, map), the overlays above them, and
 * the consumers of every open request the activity, notifications, widgets, links and the tour
 * hand in. The section screens live in their own folders; this file only routes between them.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.ui.SealFirstOpen
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.pointer.pointerInput
import com.renvotro.midnightmessenger.calling.WatchVideoState
import com.renvotro.midnightmessenger.signal.WatchVideoHost
import com.renvotro.midnightmessenger.signal.SignalOpenRequests
import com.renvotro.midnightmessenger.signal.ChatSkiesHost
import com.renvotro.midnightmessenger.signal.LiveLocationForegroundHost
import com.renvotro.midnightmessenger.signal.PasskeyMigrationPrompt
import com.renvotro.midnightmessenger.signal.SignalConnectionService
import com.renvotro.midnightmessenger.signal.SignalState
import com.renvotro.midnightmessenger.signal.SignupReferralDialog
import com.renvotro.midnightmessenger.signal.UnifiedPushWake
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.renvotro.midnightmessenger.ui.LaunchIntro
import com.renvotro.midnightmessenger.ui.FirstRunOrder
import com.renvotro.midnightmessenger.ui.FirstRunIntroScreen
import com.renvotro.midnightmessenger.i18n.GreetingWallScreen
import com.renvotro.midnightmessenger.i18n.AppLanguage
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.carrier.SimLine
import com.renvotro.midnightmessenger.carrier.SmsComposeRequest
import com.renvotro.midnightmessenger.carrier.SmsSendPlan
import com.renvotro.midnightmessenger.data.DisplayMmsAttachment
import com.renvotro.midnightmessenger.data.DisplayMmsTransaction
import com.renvotro.midnightmessenger.data.LockedChatsSession
import com.renvotro.midnightmessenger.messaging.MediaQuality
import com.renvotro.midnightmessenger.model.Conversation
import com.renvotro.midnightmessenger.notifications.SmsOpenRequest
import com.renvotro.midnightmessenger.signal.CellNetworkScreen
import com.renvotro.midnightmessenger.signal.CellsHub
import com.renvotro.midnightmessenger.signal.SignalCalls
import com.renvotro.midnightmessenger.signal.CommunityTabUi
import com.renvotro.midnightmessenger.signal.FounderScreen
import com.renvotro.midnightmessenger.signal.NewMessageOpen
import com.renvotro.midnightmessenger.signal.ProfileEditScreen
import com.renvotro.midnightmessenger.signal.ProfileEditSession
import com.renvotro.midnightmessenger.signal.ReminderFocus
import com.renvotro.midnightmessenger.signal.ReminderOpenRequests
import com.renvotro.midnightmessenger.signal.RunCellScreen
import com.renvotro.midnightmessenger.signal.SignalCallScreen
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signal.WebLinkRequests
import com.renvotro.midnightmessenger.signal.WebLinks
import com.renvotro.midnightmessenger.testing.StartupTimings
import com.renvotro.midnightmessenger.ui.AppearancePreferences
import com.renvotro.midnightmessenger.ui.BottomBarPolicy
import com.renvotro.midnightmessenger.ui.ContactsHomeScreen
import com.renvotro.midnightmessenger.ui.ContactsRequest
import com.renvotro.midnightmessenger.ui.IncognitoKeyboardScope
import com.renvotro.midnightmessenger.ui.KeyboardFocusGuard
import com.renvotro.midnightmessenger.ui.LaunchGate
import com.renvotro.midnightmessenger.ui.LocalAppearanceChange
import com.renvotro.midnightmessenger.ui.LocalStartupTimings
import com.renvotro.midnightmessenger.ui.MessageDraftOffer
import com.renvotro.midnightmessenger.ui.MidnightNavigationBar
import com.renvotro.midnightmessenger.ui.MidnightTabIcon
import com.renvotro.midnightmessenger.ui.MidnightTheme
import com.renvotro.midnightmessenger.ui.PrivateMapScreen
import com.renvotro.midnightmessenger.ui.SecurePhoneScreen
import com.renvotro.midnightmessenger.ui.StartTab
import com.renvotro.midnightmessenger.ui.TourNavigation
import com.renvotro.midnightmessenger.ui.YouScreen
import com.renvotro.midnightmessenger.ui.WelcomeTourHost
import com.renvotro.midnightmessenger.ui.WhatsNewHost
import com.renvotro.midnightmessenger.ui.RemembranceHost
import com.renvotro.midnightmessenger.ui.IntroTourTrigger
import com.renvotro.midnightmessenger.ui.rememberLockedChats
import com.renvotro.midnightmessenger.widgets.ChatSkiesOpenRequest
import com.renvotro.midnightmessenger.widgets.WidgetOpenRequests
import com.renvotro.midnightmessenger.widgets.WidgetTarget
import kotlinx.coroutines.flow.Flow

/** The sections the bottom bar switches between, in bar order; the other routes have no tab. */
private val TABS = listOf("messages", "phone", "community", "wallet", "you")

/**
 * The whole in-app shell. Arguments are positional in MainActivity, so the order here is the
 * contract. [showArchived] is the inbox's archive view: MainActivity feeds it to observeInbox as
 * the archived filter.
 */
@Composable
fun MidnightApp(
    requestSmsRole: () -> Unit,
    startupTimings: StartupTimings,
    retryInbox: () -> Unit,
    appearance: AppearancePreferences,
    onAppearance: (AppearancePreferences) -> Unit,
    authSensitive: (() -> Unit) -> Unit,
    authLockedChats: (() -> Unit, () -> Unit) -> Unit,
    conversations: List<Conversation>,
    query: String,
    showArchived: Boolean,
    onShowArchived: (Boolean) -> Unit,
    loadOlder: suspend (Long, Long) -> Unit,
    markThreadRead: suspend (Long) -> Unit,
    smsOpenRequest: SmsOpenRequest?,
    sectionRequest: Pair<String, Long>?,
    onSectionDone: () -> Unit,
    smsComposeRequest: SmsComposeRequest?,
    onComposeDone: () -> Unit,
    composeLinkError: Boolean,
    onComposeErrorShown: () -> Unit,
    onSmsOpenDone: () -> Unit,
    refreshThread: suspend (Long) -> Unit,
    onQuery: (String) -> Unit,
    deleteConversation: (String) -> Unit,
    carrierReady: Boolean,
    simLines: List<SimLine>,
    markRead: suspend (String) -> Unit,
    sendSms: (Conversation, String, SmsSendPlan) -> Unit,
    observeAttachments: (String) -> Flow<List<DisplayMmsAttachment>>,
    observeTransactions: (String) -> Flow<List<DisplayMmsTransaction>>,
    stageAttachment: (String, Uri, MediaQuality, Int?, (String) -> Unit) -> Unit,
    discardAttachment: (String) -> Unit,
    sendMms: (Conversation, String, Int, List<String>, (String) -> Unit) -> Unit,
    retryMms: (String) -> Unit,
    cancelMms: (String) -> Unit,
    smsStatus: (Int?, (String) -> Unit) -> Unit,
    readStaged: suspend (String) -> ByteArray?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // The tab survives recreation within this process only; StartTab falls back to Messages
    // after a process restart, and an open profile edit wins over both.
    var savedTab by rememberSaveable { mutableStateOf<String?>(null) }
    var savedProcess by rememberSaveable { mutableStateOf<String?>(null) }
    val selected = remember {
        mutableStateOf(StartTab.atLaunch(savedTab, savedProcess, profileEditOpen = ProfileEditSession.isOpen))
    }
    // Follows relayed call signals while the app is open, so an incoming private call rings.
    LaunchedEffect(Unit) { SignalCalls.attach(context) }
    // The push helper's state is published at start, so the ring-when-closed rows read it at once.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { UnifiedPushWake.load(context.applicationContext) } }
    // Signed in: the opt-in "ring when closed" connection comes back (it checks the opt-in itself).
    val signalState by SignalMessaging.state.collectAsState()
    val signedIn = signalState is SignalState.Ready
    LaunchedEffect(signedIn) { if (signedIn) SignalConnectionService.startIfEnabled(context.applicationContext) }
    LaunchedEffect(selected.value) {
        savedTab = selected.value
        savedProcess = StartTab.PROCESS
    }
    // The tab a route (profile, contacts, network …) returns to.
    val returnTab = rememberSaveable { mutableStateOf(StartTab.MESSAGES) }
    val navigate: (String) -> Unit = remember {
        { target ->
            if (selected.value in TABS) returnTab.value = selected.value
            selected.value = target
        }
    }
    val back: () -> Unit = { selected.value = returnTab.value }

    val state = rememberShellState()
    val lockedChats = rememberLockedChats()

    // --- Requests handed in by MainActivity ---
    // Marking a request done changes the effect's key, so work that suspends (a lookup, a notice)
    // runs in the shell's scope, where that change doesn't cancel it.
    LaunchedEffect(smsOpenRequest?.token) {
        val request = smsOpenRequest ?: return@LaunchedEffect
        onSmsOpenDone()
        scope.launch { openSmsThread(
            { threadId -> findCarrierConversation(context.mainActivity(), threadId) },
            request.threadId,
            null,
            snackbar,
            context,
            state.externalDraft,
            selected,
            state.openConversation,
        ) }
    }
    LaunchedEffect(sectionRequest?.second) {
        val request = sectionRequest ?: return@LaunchedEffect
        onSectionDone()
        state.clearChat()
        navigate(request.first)
    }
    LaunchedEffect(smsComposeRequest?.token) {
        val request = smsComposeRequest ?: return@LaunchedEffect
        selectMessagesSection(selected)
        state.clearChat()
        state.composeLink.value = request.link
        state.showNewMessage.value = true
        onComposeDone()
    }
    LaunchedEffect(composeLinkError) {
        if (!composeLinkError) return@LaunchedEffect
        onComposeErrorShown()
        scope.launch { showOpenTextFailedSnackbar(snackbar, context) }
    }

    // --- Request holders written elsewhere and read here ---
    val webLink by WebLinkRequests.request.collectAsState()
    LaunchedEffect(webLink?.second) {
        val (target, _) = webLink ?: return@LaunchedEffect
        WebLinkRequests.consume()
        when (target) {
            is WebLinks.Target.User -> openWebLink(
                context, target, context, lockedChats, scope, snackbar,
                state.pendingForward, state.showSavedMessages, state.externalDraft,
                state.openConversation, state.showStartChat, state.showNewMessage,
                onQuery, state.inboxFocus, state.inboxKeyboard, state.showInboxSearch,
                state.inboxSearchFocusToken, selected, state.openSignalPeer,
            )
            is WebLinks.Target.Community -> {
                WebLinkRequests.openCommunity(target.handle)
                navigate("community")
            }
            is WebLinks.Target.Loft -> {
                WebLinkRequests.openLoft(target.activation)
                navigate("cells")
            }
            is WebLinks.Target.GroupInvite -> {
                WebLinkRequests.openGroupInvite(target.parts)
                selectMessagesSection(selected)
            }
            is WebLinks.Target.Invalid -> notice(scope, snackbar, target.notice)
        }
    }
    val widgetRequest by WidgetOpenRequests.request.collectAsState()
    LaunchedEffect(widgetRequest?.token) {
        val request = widgetRequest ?: return@LaunchedEffect
        WidgetOpenRequests.consume()
        state.clearChat()
        when (request.target) {
            WidgetTarget.PHONE, WidgetTarget.CALL -> navigate("phone")
            WidgetTarget.NETWORK -> navigate("network")
            WidgetTarget.CELL_SCAN -> navigate("cells")
            // The Sky widget opens the Chat Skies picker (ChatSkiesHost below draws it).
            WidgetTarget.SKIES -> ChatSkiesOpenRequest.open = true
            WidgetTarget.NEW_CHAT -> {
                selectMessagesSection(selected)
                state.showStartChat.value = true
            }
            WidgetTarget.NOTE_TO_SELF -> {
                selectMessagesSection(selected)
                // Note to self is the private chat with one's own account, once there is one.
                val self = SignalMessaging.myAccountId()
                if (self != null) state.openSignalPeer.value = self else noteToSelfSetupSnackbar(snackbar, context)
            }
            WidgetTarget.CHAT, WidgetTarget.MESSAGES -> {
                selectMessagesSection(selected)
                // A favourite slot opens that person's chat; a stale slot stays on the list.
                widgetPersonLoader(context, request)?.accountId?.let { state.openSignalPeer.value = it }
            }
        }
    }
    val newMessageRequest by NewMessageOpen.request.collectAsState()
    LaunchedEffect(newMessageRequest?.second) {
        val (key, _) = newMessageRequest ?: return@LaunchedEffect
        NewMessageOpen.consume()
        state.clearChat()
        selectMessagesSection(selected)
        state.openSignalPeer.value = key
    }
    val reminderRequest by ReminderOpenRequests.request.collectAsState()
    LaunchedEffect(reminderRequest?.second) {
        val (id, _) = reminderRequest ?: return@LaunchedEffect
        ReminderOpenRequests.consume()
        val reminder = findReminder(context, id)
        when {
            reminder == null -> scope.launch { showReminderGone(snackbar, context) }
            reminder.chatId in lockedChats.ids && LockedChatsSession.unlocked.value != true ->
                scope.launch { showReminderLocked(snackbar, context) }
            else -> {
                state.clearChat()
                selectMessagesSection(selected)
                val chatKey = if (reminder.group) "group:${reminder.chatId}" else reminder.chatId
                // The chat scrolls to the reminded message and highlights it (rememberReminderHighlight).
                reminder.message?.let { ReminderFocus.focus(chatKey, it) }
                state.openSignalPeer.value = chatKey
            }
        }
    }
    // Chats opened from elsewhere in the app (owner reports, community landing, group info).
    val signalOpenRequest by SignalOpenRequests.request.collectAsState()
    LaunchedEffect(signalOpenRequest?.second) {
        val (peer, _) = signalOpenRequest ?: return@LaunchedEffect
        SignalOpenRequests.consume()
        state.clearChat()
        selectMessagesSection(selected)
        state.openSignalPeer.value = peer
    }
    val watchMedia by WatchVideoState.media.collectAsState()
    val contactsOpen = ContactsRequest.open
    val contactsNewNumber = ContactsRequest.newNumber
    LaunchedEffect(contactsOpen, contactsNewNumber) {
        if (contactsOpen != null || contactsNewNumber != null) navigate("contacts")
    }
    val tourRequest by TourNavigation.requests.collectAsState()
    LaunchedEffect(tourRequest) {
        val request = tourRequest ?: return@LaunchedEffect
        TourNavigation.consumed(request)
        TourNavigation.screenFor(request.target, Distribution.WALLET)?.let { route ->
            state.clearChat()
            navigate(route)
        }
    }
    val createCommunity = LaunchGate.createCommunityRequested
    LaunchedEffect(createCommunity) {
        if (createCommunity) navigate("community")
    }

    MidnightTheme(appearance) {
        CompositionLocalProvider(
            LocalAppearanceChange provides onAppearance,
            LocalStartupTimings provides startupTimings,
        ) { IncognitoKeyboardScope {
            // Every text field of the app (chat composers too) follows the incognito keyboard
            // setting. Focus leaves a field when the keyboard closes; Back closes the keyboard first.
            KeyboardFocusGuard()
            // The first press anywhere skips the opening wax seal; the press still reaches the UI.
            val sealSkipped = remember { mutableStateOf(false) }
            Box(Modifier.fillMaxSize().pointerInput(Unit, SealSkipHandler(sealSkipped))) {
                val imeVisible = state.inboxKeyboardVisible()
                val inChat = selected.value == "messages" && ChatPane(state.openSignalPeer.value, state.openConversation.value).key != "list"
                Scaffold(
                    snackbarHost = { SnackbarHost(snackbar) },
                    bottomBar = {
                        if (BottomBarPolicy.show(selected.value in TABS && !inChat, imeVisible)) {
                            ShellBottomBar(selected.value) { tab ->
                                if (tab == selected.value && tab == "messages") state.clearChat()
                                selected.value = tab
                            }
                        }
                    },
                ) { padding ->
                    Box(Modifier.fillMaxSize().padding(padding)) {
                        // Routes other than the tabs go back to the tab they were opened from.
                        BackHandler(enabled = selected.value !in TABS) { back() }
                        when (selected.value) {
                            "phone" -> SecurePhoneScreen(
                                carrierReady = carrierReady,
                                onOpenContacts = { navigate("contacts") },
                                onMessageNumber = { number ->
                                    selected.value = StartTab.MESSAGES
                                    state.composeNumber.value = number
                                    state.showNewMessage.value = true
                                },
                                onRequestSmsRole = requestSmsRole,
                            )
                            "community" -> CommunityTabUi(
                                createRequested = createCommunity,
                                onCreateHandled = { LaunchGate.createCommunityRequested = false },
                                onOpenChat = { peer: String ->
                                    selected.value = StartTab.MESSAGES
                                    state.openSignalPeer.value = peer
                                },
                            )
                            "wallet" -> WalletSection(authSensitive)
                            "you" -> YouScreen(
                                onOpenMessages = { selected.value = StartTab.MESSAGES },
                                onOpenRoute = navigate,
                                onOpenWallet = if (Distribution.WALLET) ({ navigate("wallet") }) else null,
                            )
                            "cells" -> CellsHub(onBack = back)
                            "profile" -> ProfileEditScreen(onClose = back)
                            "operator" -> RunCellScreen(onBack = back)
                            "network" -> CellNetworkScreen(onBack = back)
                            "founder" -> FounderScreen(onBack = back)
                            "map" -> PrivateMapScreen(onBack = back)
                            "contacts" -> ContactsHomeScreen(
                                openKey = contactsOpen,
                                newNumber = contactsNewNumber,
                                onRequestHandled = {
                                    ContactsRequest.open = null
                                    ContactsRequest.newNumber = null
                                },
                                onMessage = { number ->
                                    selected.value = StartTab.MESSAGES
                                    state.composeNumber.value = number
                                    state.showNewMessage.value = true
                                },
                                onBack = back,
                            )
                            else -> MessagesSection(
                                state = state,
                                snackbar = snackbar,
                                startupTimings = startupTimings,
                                requestSmsRole = requestSmsRole,
                                retryInbox = retryInbox,
                                authLockedChats = authLockedChats,
                                conversations = conversations,
                                query = query,
                                showArchived = showArchived,
                                onShowArchived = onShowArchived,
                                loadOlder = loadOlder,
                                markThreadRead = markThreadRead,
                                refreshThread = refreshThread,
                                onQuery = onQuery,
                                deleteConversation = deleteConversation,
                                carrierReady = carrierReady,
                                simLines = simLines,
                                markRead = markRead,
                                sendSms = sendSms,
                                observeAttachments = observeAttachments,
                                observeTransactions = observeTransactions,
                                stageAttachment = stageAttachment,
                                discardAttachment = discardAttachment,
                                sendMms = sendMms,
                                retryMms = retryMms,
                                cancelMms = cancelMms,
                                smsStatus = smsStatus,
                                readStaged = readStaged,
                            )
                        }
                    }
                }
                // The wax seal of the first open in this process, over the first screen.
                SealFirstOpen(sealSkipped.value, Modifier.align(Alignment.Center))
                // The story viewers (tour, what's new, remembrance) open above any section.
                WelcomeTourHost()
                WhatsNewHost()
                RemembranceHost()
                // The Chat Skies picker a Sky widget asks for; live-location shares fed while open.
                ChatSkiesHost()
                LiveLocationForegroundHost()
                // App-wide notices of a signed-in account: the welcome tour, passkey migration, a
                // signup referral.
                if (signedIn) {
                    // The welcome tour opens on its own once there is an account (its trigger
                    // decides with the account ready).
                    IntroTourTrigger()
                    PasskeyMigrationPrompt()
                    SignupReferralDialog()
                }
                // First run: the language wall, then the intro that waited for it.
                FirstRunLayer()
                // A watch-together video covers the sections while open; it closes itself.
                if (watchMedia != null) WatchVideoHost()
                // A live call draws above every section while the app is unlocked (MainActivity
                // draws it above the lock); without a call it draws nothing.
                SignalCallScreen()
            }
        } }
    }
}

/**
 * The first-run steps drawn above the sections: the greeting wall until a language is confirmed
 * (choosing one may recreate the activity), then the intro that MainActivity deferred for it
 * (FirstRunOrder.introAfterLanguage); FirstRunIntroScreen clears LaunchIntro.deferred when done.
 */
@Composable
private fun FirstRunLayer() {
    val context = LocalContext.current
    var languageConfirmed by remember { mutableStateOf(AppLanguage.confirmed(context)) }
    var introDeferred by remember { mutableStateOf(LaunchIntro.deferred) }
    when {
        !languageConfirmed -> GreetingWallScreen(onContinue = { languageConfirmed = AppLanguage.confirmed(context) })
        FirstRunOrder.showIntroInFlow(introDeferred, LaunchIntro.seen(context), languageConfirmed) ->
            FirstRunIntroScreen(onDone = { introDeferred = LaunchIntro.deferred })
    }
}

/** The bottom navigation between the sections; the wallet tab exists only in wallet builds. */
@Composable
private fun ShellBottomBar(selected: String, onSelect: (String) -> Unit) {
    MidnightNavigationBar {
        TABS.filter { it != "wallet" || Distribution.WALLET }.forEach { tab ->
            val label = stringResource(
                when (tab) {
                    "phone" -> R.string.shell_tab_phone
                    "community" -> R.string.shell_tab_community
                    "wallet" -> R.string.shell_tab_wallet
                    "you" -> R.string.shell_tab_you
                    else -> R.string.shell_tab_messages
                }
            )
            NavigationBarItem(
                selected = selected == tab,
                onClick = { onSelect(tab) },
                icon = {
                    MidnightTabIcon(
                        selected = selected == tab,
                        icon = when (tab) {
                            "phone" -> Icons.Default.Call
                            "community" -> Icons.Default.Groups
                            "wallet" -> Icons.Default.AccountBalanceWallet
                            "you" -> Icons.Default.Person
                            else -> Icons.AutoMirrored.Filled.Chat
                        },
                        label = label,
                        iconOnly = false,
                    )
                },
                label = { Text(label) },
            )
        }
    }
}

/** The activity this composition is hosted by (MidnightApp is drawn only by MainActivity). */
internal fun Context.mainActivity(): MainActivity =
    generateSequence(this) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<MainActivity>()
        .first()

/** Navigation and overlay state of the shell, shared by the inbox, the chat pane and the overlays. */
internal class ShellState(
    val openConversation: MutableState<Conversation?>,
    val openSignalPeer: MutableState<String?>,
    val showSavedMessages: MutableState<Boolean>,
    val showStartChat: MutableState<Boolean>,
    val startChatInGroup: MutableState<Boolean>,
    val showNewMessage: MutableState<Boolean>,
    val showInboxSearch: MutableState<Boolean>,
    val inboxSearchFocusToken: androidx.compose.runtime.MutableIntState,
    val externalDraft: MutableState<Pair<String, MessageDraftOffer?>?>,
    val pendingForward: MutableState<MessageDraftOffer?>,
    val composeLink: MutableState<com.renvotro.midnightmessenger.carrier.SmsComposeLink?>,
    val composeNumber: MutableState<String?>,
    val inboxFocus: androidx.compose.ui.focus.FocusManager,
    val inboxKeyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val imeVisible: () -> Boolean,
) {
    /** Closes the chat pane, so the list shows again. */
    fun clearChat() {
        openConversation.value = null
        openSignalPeer.value = null
    }

    fun inboxKeyboardVisible(): Boolean = imeVisible()
}

@Composable
private fun rememberShellState(): ShellState {
    val focus = androidx.compose.ui.platform.LocalFocusManager.current
    val keyboard = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    val density = androidx.compose.ui.platform.LocalDensity.current
    val imeBottom = WindowInsets.ime.getBottom(density)
    val imeVisible = remember { mutableStateOf(false) }
    imeVisible.value = imeBottom > 0
    val openConversation = rememberSaveable(saver = ConversationSaver) { mutableStateOf<Conversation?>(null) }
    val openSignalPeer = rememberSaveable { mutableStateOf<String?>(null) }
    val showSavedMessages = rememberSaveable { mutableStateOf(false) }
    val showStartChat = rememberSaveable { mutableStateOf(false) }
    val startChatInGroup = rememberSaveable { mutableStateOf(false) }
    val showNewMessage = rememberSaveable { mutableStateOf(false) }
    val showInboxSearch = rememberSaveable { mutableStateOf(false) }
    val inboxSearchFocusToken = remember { mutableIntStateOf(0) }
    val externalDraft = remember { mutableStateOf<Pair<String, MessageDraftOffer?>?>(null) }
    val pendingForward = remember { mutableStateOf<MessageDraftOffer?>(null) }
    val composeLink = remember { mutableStateOf<com.renvotro.midnightmessenger.carrier.SmsComposeLink?>(null) }
    val composeNumber = remember { mutableStateOf<String?>(null) }
    return remember(focus, keyboard) {
        ShellState(
            openConversation, openSignalPeer, showSavedMessages, showStartChat, startChatInGroup,
            showNewMessage, showInboxSearch, inboxSearchFocusToken, externalDraft, pendingForward,
            composeLink, composeNumber, focus, keyboard, { imeVisible.value },
        )
    }
}

/**
 * Keeps the open text conversation across recreation: only its fields are saved, never a
 * reference to the repository row.
 */
private val ConversationSaver = androidx.compose.runtime.saveable.Saver<MutableState<Conversation?>, List<Any?>>(
    save = { state ->
        state.value?.let {
            listOf(it.id, it.displayName, it.address, it.preview, it.time, it.unread, it.security.name, it.participantCount, it.archived)
        } ?: emptyList()
    },
    restore = { saved ->
        mutableStateOf(
            if (saved.isEmpty()) null else Conversation(
                id = saved[0] as String,
                displayName = saved[1] as String,
                address = saved[2] as String,
                preview = saved[3] as String,
                time = saved[4] as String,
                unread = saved[5] as Int,
                security = com.renvotro.midnightmessenger.model.ChannelSecurity.valueOf(saved[6] as String),
                participantCount = saved[7] as Int,
                archived = saved[8] as Boolean,
            )
        )
    },
)
