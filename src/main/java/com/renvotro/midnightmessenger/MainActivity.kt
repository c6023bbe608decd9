/*
 * Hosts the whole Compose UI behind app protection and acts as the single entry point for app
 * intents, calls in picture-in-picture and default-SMS access. onCreate wires the protection and
 * call state collectors, the screen-off receiver and repositories over one encrypted inbox
 * database, then composes either the call PiP window or the protected shell, feeding MidnightApp
 * inbox flows and callbacks. receiveAppIntent turns each incoming intent into a pending request,
 * held in Compose state or handed to a shared request object, and rewrites the intent to
 * ACTION_MAIN so a recreation or relaunch does not replay it. Lifecycle callbacks keep app
 * protection, FLAG_SECURE, notification visibility and locked chats in step. Carrier access is
 * re-checked on resume and after permission results, and it gates the inbox refresh.
 */
package com.renvotro.midnightmessenger

import android.Manifest
import android.app.KeyguardManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.provider.Telephony
import android.util.Rational
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.renvotro.midnightmessenger.calling.CallPip
import com.renvotro.midnightmessenger.calling.CallPipActionReceiver
import com.renvotro.midnightmessenger.carrier.AndroidSmsReliability
import com.renvotro.midnightmessenger.carrier.CarrierImageTranscoder
import com.renvotro.midnightmessenger.carrier.CarrierInboxSync
import com.renvotro.midnightmessenger.carrier.EncryptedMmsStagingStore
import com.renvotro.midnightmessenger.carrier.ExternalSmsCompose
import com.renvotro.midnightmessenger.carrier.MediaAttachmentProcessor
import com.renvotro.midnightmessenger.carrier.OutgoingSmsRequest
import com.renvotro.midnightmessenger.carrier.SimLine
import com.renvotro.midnightmessenger.carrier.SmsComposeRequest
import com.renvotro.midnightmessenger.carrier.SmsSendCoordinator
import com.renvotro.midnightmessenger.carrier.canReadCarrierMessages
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.LockedChatsSession
import com.renvotro.midnightmessenger.data.MessageExpiryWorker
import com.renvotro.midnightmessenger.data.MmsTransactionRepository
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import com.renvotro.midnightmessenger.i18n.AppLanguage
import com.renvotro.midnightmessenger.notifications.SmsNotificationPolicy
import com.renvotro.midnightmessenger.notifications.SmsOpenRequest
import com.renvotro.midnightmessenger.privacy.AccountLaunchMode
import com.renvotro.midnightmessenger.privacy.AppProtectionAuthenticator
import com.renvotro.midnightmessenger.privacy.AppProtectionController
import com.renvotro.midnightmessenger.privacy.AppProtectionViewModel
import com.renvotro.midnightmessenger.privacy.CallOverLock
import com.renvotro.midnightmessenger.privacy.FirstAccountLaunch
import com.renvotro.midnightmessenger.privacy.FirstAccountLaunchPolicy
import com.renvotro.midnightmessenger.privacy.PrivateAccountPilotLauncher
import com.renvotro.midnightmessenger.signal.AccountBackupWorker
import com.renvotro.midnightmessenger.signal.CallLifecycle
import com.renvotro.midnightmessenger.signal.CallPhase
import com.renvotro.midnightmessenger.signal.CallPipWindow
import com.renvotro.midnightmessenger.signal.NewMessageOpen
import com.renvotro.midnightmessenger.signal.ProfileEditSession
import com.renvotro.midnightmessenger.signal.ReminderOpenRequests
import com.renvotro.midnightmessenger.signal.SignalCallNotifications
import com.renvotro.midnightmessenger.signal.SignalCallScreen
import com.renvotro.midnightmessenger.signal.SignalCalls
import com.renvotro.midnightmessenger.signal.SignalNotifications
import com.renvotro.midnightmessenger.signal.WebLinkRequests
import com.renvotro.midnightmessenger.signal.WebLinks
import com.renvotro.midnightmessenger.testing.InboxRefreshPhase
import com.renvotro.midnightmessenger.testing.StartupTimings
import com.renvotro.midnightmessenger.ui.AndroidAppearanceStore
import com.renvotro.midnightmessenger.ui.AppProtectedWindows
import com.renvotro.midnightmessenger.ui.AppProtectionGate
import com.renvotro.midnightmessenger.ui.FirstAccountLaunchScreen
import com.renvotro.midnightmessenger.ui.FirstRunOrder
import com.renvotro.midnightmessenger.ui.LaunchGate
import com.renvotro.midnightmessenger.ui.LaunchIntro
import com.renvotro.midnightmessenger.ui.LaunchOverlay
import com.renvotro.midnightmessenger.ui.MarketingCapture
import com.renvotro.midnightmessenger.ui.MidnightTheme
import com.renvotro.midnightmessenger.wallet.WalletCatchUpHost
import com.renvotro.midnightmessenger.widgets.HomeWidgets
import com.renvotro.midnightmessenger.widgets.WidgetOpenRequests
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the messenger UI behind app protection and handles app intents,
 * calls in picture-in-picture and default-SMS access.
 */
class MainActivity : FragmentActivity() {

    /**
     * Resolved lazily, on first use after the activity is attached. Because it is a ViewModel, the
     * controller and prompt session it holds outlive configuration changes.
     */
    private val protectionModel: AppProtectionViewModel by lazy {
        ViewModelProvider(this)[AppProtectionViewModel::class.java]
    }
    /**
     * Re-read from the view model on every access rather than cached here.
     */
    private val appProtectionController: AppProtectionController
        get() = protectionModel.controller
    /**
     * Assigned in onCreate. The screen-off receiver, onResume, the authentication methods and
     * onDestroy all dereference it, so they depend on onCreate having run first.
     */
    private lateinit var appAuthenticator: AppProtectionAuthenticator
    /**
     * Set in onStop when the activity left the screen without entering PiP. onStart reads it to
     * tell SignalCalls the camera is back on screen, then clears it.
     */
    private var hiddenWithoutPip = false
    /**
     * Lets requestInboxRefresh skip a new carrier refresh while the previous one is still active.
     */
    private var inboxRefreshJob: Job? = null
    /**
     * Created in onCreate before setContent, so the composition and any refresh find it
     * initialised.
     */
    internal lateinit var inboxRepository: UnifiedConversationRepository
    /**
     * Lets onDestroy unregister only a receiver that was actually registered; unregisterReceiver
     * throws IllegalArgumentException for one that was not.
     */
    private var screenReceiverRegistered = false

    /** True while the launch intro should be on screen (set once, at create). */
    internal var launchIntroPending = false
    /** Whether this entry came from the launcher, fixed at create. */
    internal var launchFromLauncher = false

    /**
     * Uses elapsedRealtime, which is monotonic and unaffected by wall-clock changes, so measured
     * spans stay valid across time adjustments.
     */
    val startupTimings = StartupTimings { SystemClock.elapsedRealtime() }

    /**
     * Compose state, so a new intent that changes it switches the composition between the
     * first-account screen and the shell. receiveAppIntent recomputes it for every intent it
     * reads.
     */
    private var launcherEntryRequested by mutableStateOf(false)
    /**
     * Used as the key around LaunchOverlay; a new value discards the overlay's remembered state
     * and starts it afresh.
     */
    internal var launchRun by mutableStateOf(0)
    /** Whether this app can currently read carrier messages. */
    private var carrierReady by mutableStateOf(false)
    /**
     * Emptied whenever carrier access is missing; otherwise filled by the background lookup in
     * refreshCarrierAccess.
     */
    private var activeSimLines by mutableStateOf<List<SimLine>>(emptyList())
    /**
     * Key of the remember that builds the inbox flow. Each increment builds and subscribes a new
     * flow, so a flow that ended in its catch handler is observed again.
     */
    private var inboxObservationEpoch by mutableStateOf(0)
    /**
     * Cancelled before each new lookup, so a slow older lookup cannot overwrite the SIM lines from
     * a newer one.
     */
    private var simRefreshJob: Job? = null

    /** Whether the launch overlay is showing; held by [LaunchGate]. */
    var launchOverlayVisible: Boolean
        get() = LaunchGate.showing
        set(value) {
            // The value lives in LaunchGate rather than in this instance, so a recreated activity
            // in the same process sees the same flag. onCreate forces it to true only on a fresh
            // start.
            LaunchGate.showing = value
        }

    /** Registered at construction, before the activity is started. */
    private val smsRoleLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) requestCarrierPermissions()
    }

    /** Fulfils [ProfileEditSession] profile-photo requests; the picked URI is
     *  handed to [ProfileEditSession.onPicked]. */
    private val profilePhotoLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> ProfileEditSession.onPicked(applicationContext, uri) }

    /** An SMS notification tap: a pending open request, not yet consumed. */
    private var smsOpenRequest by mutableStateOf<SmsOpenRequest?>(null)
    /** A launcher-shortcut section request: the section name plus a timestamp
     *  making every activation a fresh request. */
    private var sectionRequest by mutableStateOf<Pair<String, Long>?>(null)
    /** An external SENDTO handoff, filled into the local composer. */
    private var smsComposeRequest by mutableStateOf<SmsComposeRequest?>(null)
    /** A rejected SENDTO handoff, shown as one local notice. */
    private var composeLinkError by mutableStateOf(false)

    /** Screen-off relocks locked chats and ends the current session. */
    private val screenOffReceiver = object : BroadcastReceiver() {
        // Cleared from the lock screen only by a fresh authentication, because every pending
        // prompt is cancelled here.
        override fun onReceive(context: Context?, intent: Intent?) {
            // Ignores a null intent and any action other than screen-off.
            if (intent?.action != Intent.ACTION_SCREEN_OFF) return
            // Order matters: locked chats relock and the controller records screen-off before the
            // window flags are recomputed from the updated protection state.
            LockedChatsSession.relock()
            appProtectionController.screenOff()
            // Drops any prompt that was open when the screen went off, so it cannot complete after
            // the device sleeps.
            appAuthenticator.cancel()
            // Re-derives FLAG_SECURE and the recents setting from the state the controller now
            // reports.
            applyScreenProtection()
        }
    }

    /**
     * The grants map holds only what this dialog returned, so a permission that was already held
     * is also accepted through checkSelfPermission. For example, if RECEIVE_SMS was granted
     * earlier and is absent from grants, the check still passes. READ_PHONE_STATE is requested but
     * left out of the check, so denying it does not block the refresh.
     */
    private val carrierPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val granted = listOf(
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
        ).all { grants[it] == true || checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        // Runs whatever the outcome, so carrierReady and the SIM lines reflect partial grants too.
        refreshCarrierAccess()
        // Refreshes the inbox only once READ_SMS, SEND_SMS and RECEIVE_SMS are all held.
        if (granted) requestInboxRefresh()
    }

    /**
     * Derives both window protections from the controller's current state. It is called from
     * create, resume, pause, stop and screen-off, so it must stay idempotent and cheap.
     */
    fun applyScreenProtection() {
        // MarketingCapture.active overrides secureWindow and lifts FLAG_SECURE even when
        // protection asks for it.
        val enabled = appProtectionController.state.value.secureWindow && !MarketingCapture.active
        // AppProtectedWindows gets the same value as this window, so the other protected windows
        // follow the same decision.
        AppProtectedWindows.update(enabled)
        if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // setRecentsScreenshotEnabled exists only from API 33; older devices rely on FLAG_SECURE
        // alone.
        if (Build.VERSION.SDK_INT >= 33) {
            // Recents screenshots are allowed only when protection is disabled, protectScreens is
            // off and the state is ready. With enabled false, protectScreens false and ready
            // false, screenshots stay off until the state becomes ready.
            val settings = appProtectionController.state.value.settings
            setRecentsScreenshotEnabled(
                !settings.enabled && !settings.protectScreens && appProtectionController.state.value.ready
            )
        }
    }

    /**
     * Wraps the base context before any resources load, so strings and layouts resolve in the
     * language AppLanguage selects. This must happen here because attachBaseContext runs before
     * onCreate.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    /**
     * The order of steps below matters: protection wiring comes first, then the repositories, then
     * intent parsing, then the first-launch flags that read that parsing, and finally the
     * composition.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Started before super.onCreate, so the measured startup includes the framework's own
        // create work.
        startupTimings.start()
        super.onCreate(savedInstanceState)
        // Rebind the profile-photo launcher on every creation.
        ProfileEditSession.launcher = profilePhotoLauncher
        // Runs before any applyScreenProtection call, so its active flag is settled before the
        // first decision.
        MarketingCapture.consider(intent)
        // Secure from the first frame; applyScreenProtection() settles the
        // flag once the protection state is known.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Built after super.onCreate, with the view model's prompt session, so a prompt in
        // progress carries across recreation.
        appAuthenticator = AppProtectionAuthenticator(this, appProtectionController, protectionModel.promptSession)
        // Authentication results that arrive while the activity is not resumed are finished on the
        // next ON_RESUME.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) appAuthenticator.completeWhenResumed()
        })
        // ACTION_SCREEN_OFF can only be received by a receiver registered at runtime. As a system
        // broadcast it still reaches a receiver that is not exported.
        ContextCompat.registerReceiver(this, screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED)
        screenReceiverRegistered = true
        // Both collectors run in lifecycleScope and are cancelled when the activity is destroyed.
        lifecycleScope.launch {
            appProtectionController.state.collect(ProtectionStateCollector(this@MainActivity))
        }
        lifecycleScope.launch {
            SignalCalls.state.collect(CallStateCollector(this@MainActivity))
        }
        // Prompt for the screen lock only once the protection state is ready.
        lifecycleScope.launch {
            // Suspends until the first state that passes isProtectionReady. The activity may have
            // paused in the meantime, so the prompt is checked only if it is still resumed;
            // otherwise onResume does the check.
            appProtectionController.state.first(::isProtectionReady)
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) appAuthenticator.checkScreenLock()
        }
        // getPreferences gives a preferences file private to this activity class; the appearance
        // is read once, synchronously, before the first frame.
        val appearanceStore = AndroidAppearanceStore(getPreferences(MODE_PRIVATE))
        val initialAppearance = appearanceStore.load()
        // Both repositories share this one database and its inbox DAO, each with its own
        // AndroidInboxCipher.
        val database = EncryptedInboxDatabase.get(applicationContext)
        inboxRepository = UnifiedConversationRepository(
            database.inboxDao(),
            AndroidInboxCipher(),
        )
        val carrierRepository = MmsTransactionRepository(
            database.inboxDao(),
            AndroidInboxCipher(),
            applicationContext,
        )
        // Created only when media is actually staged.
        val mmsStagingLazy = lazy { EncryptedMmsStagingStore(applicationContext) }
        val mediaProcessor = MediaAttachmentProcessor(applicationContext)
        val carrierTranscoder = CarrierImageTranscoder(applicationContext)
        // Computed before receiveAppIntent and setContent, so the first composition already knows
        // whether carrier messages are readable.
        carrierReady = canReadCarrierMessages(this)
        AndroidSmsReliability.recordRole(this, carrierReady)
        // Must run before the fresh-start block below, which reads the launcherEntryRequested
        // value it sets.
        receiveAppIntent(intent)

        // Only on a fresh start. On recreation the overlay flag kept in LaunchGate stands, while
        // launchIntroPending and launchFromLauncher keep their false defaults.
        if (savedInstanceState == null) {
            launchOverlayVisible = true
            launchFromLauncher = launcherEntryRequested
            val introSeen = LaunchIntro.seen(this)
            val languageConfirmed = AppLanguage.confirmed(this)
            // FirstRunOrder decides whether the intro plays at launch or after language
            // confirmation; both answers take the same three inputs.
            launchIntroPending = FirstRunOrder.introAtLaunch(
                launcher = launcherEntryRequested,
                introSeen = introSeen,
                languageConfirmed = languageConfirmed,
            )
            LaunchIntro.deferred = (
                FirstRunOrder.introAfterLanguage(
                    launcher = launcherEntryRequested,
                    introSeen = introSeen,
                    languageConfirmed = languageConfirmed,
                )
            )
        }

        // The marker lives under noBackupFilesDir, which Android excludes from automatic backup,
        // so a restored install does not inherit it.
        val firstAccountLaunch = FirstAccountLaunch(File(noBackupFilesDir, "first-account-launch-v1"))
        // Install and update times from this package's own info feed the first-launch decision.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // Throwable is caught, so any load failure, errors included, falls back to MESSAGES
        // instead of failing the launch.
        val initialAccountLaunchMode = try {
            firstAccountLaunch.load(packageInfo.firstInstallTime, packageInfo.lastUpdateTime)
        } catch (runtimeFailure: Throwable) {
            AccountLaunchMode.MESSAGES
        }

        // Everything below is recomposed from Compose state fields such as carrierReady,
        // smsOpenRequest and launcherEntryRequested, which the rest of the activity writes.
        setContent {
            // Plain remember, so a recreation restarts from the stored appearance; the save
            // callback keeps that store current.
            var appearance by remember { mutableStateOf(initialAppearance) }
            // Starts from the mode loaded above; choosing Messages switches it for this
            // composition.
            var accountLaunchMode by remember { mutableStateOf(initialAccountLaunchMode) }
            // Remembered at the top of setContent, so it persists while the shell leaves and
            // re-enters the composition, for example through PiP or the first-account screen.
            val startupWorkStarted = remember { AtomicBoolean(false) }
            // Applies window protection once after the first composition, when the controller
            // state is available.
            LaunchedEffect(Unit) { applyScreenProtection() }
            // While in a floating window only the call window is composed.
            if (CallPip.inPip.collectAsState().value) {
                CallPipWindow()
            } else {
                // Children are stacked, so the call screen composed after the gate draws above
                // locked content.
                Box {
                    // The lock covers the entire composition.
                    AppProtectionGate(
                        controller = appProtectionController,
                        loadAppearance = { appearance },
                        onAuthenticate = { appAuthenticator.request(it) },
                        onCancelAuthentication = { appAuthenticator.cancel() },
                        onPhoneSettings = {
                            runCatching { startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
                        },
                        onLeave = { moveTaskToBack(true) },
                    ) {
                        // The first-account screen replaces the shell only for a launcher entry
                        // while the saved mode is PRIVATE.
                        if (launcherEntryRequested &&
                            accountLaunchMode == AccountLaunchMode.PRIVATE
                        ) {
                            MidnightTheme(appearance) {
                                // Both actions re-check the launcher entry, the resumed state and
                                // visible content at tap time, because any of these can change
                                // while the screen is up.
                                FirstAccountLaunchScreen(
                                    onOpen = {
                                        if (
                                            launcherEntryRequested &&
                                            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                                            appProtectionController.state.value.showContent &&
                                            PrivateAccountPilotLauncher.openWelcome(this@MainActivity)
                                        ) {
                                            // Finishes only after openWelcome reports success;
                                            // returning true tells the screen the open went
                                            // through.
                                            finish()
                                            true
                                        } else false
                                    },
                                    onMessages = {
                                        if (
                                            launcherEntryRequested &&
                                            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                                            appProtectionController.state.value.showContent
                                        ) {
                                            // A failure to persist is swallowed, so the next
                                            // launch may show this screen again.
                                            try {
                                                firstAccountLaunch.useMessages()
                                            } catch (runtimeFailure: Throwable) {
                                                // Not persisted; Messages is still used now.
                                            }
                                            // Switching the mode recomposes straight into the
                                            // shell branch.
                                            accountLaunchMode = AccountLaunchMode.MESSAGES
                                        }
                                    },
                                )
                            }
                        } else {
                            // Not saveable, so the search resets on recreation while the archive
                            // view (observeInbox's archived filter) survives.
                            val query = remember { mutableStateOf("") }
                            // Saved across recreation and passed to observeInbox as its archived
                            // filter.
                            val unreadOnly = rememberSaveable { mutableStateOf(false) }
                            // Re-subscribed whenever a retry bumps the epoch.
                            val conversations by remember(inboxObservationEpoch) {
                                // Search and filter are passed as snapshotFlows, so typing
                                // re-queries inside one flow instead of rebuilding it; only an
                                // epoch change rebuilds it.
                                inboxRepository.observeInbox(
                                    search = snapshotFlow { query.value },
                                    archived = snapshotFlow { unreadOnly.value },
                                )
                                    .onEach(MainActivityOnCreateInboxReadyHandler(this@MainActivity))
                                    // A local encrypted-read fault must not crash
                                    // the activity; the user can try again.
                                    .catch(MainActivityOnCreateInboxFailedHandler(this@MainActivity))
                            }.collectAsStateWithLifecycle(initialValue = emptyList())

                            // Startup work runs once per activity, not on every re-entry.
                            LaunchedEffect(Unit) {
                                // The LaunchedEffect restarts whenever this branch re-enters the
                                // composition; the remembered flag keeps the work to once per
                                // activity.
                                if (!startupWorkStarted.get()) {
                                    // Waits two frames, starts the refresh and re-enqueues
                                    // pending videos.
                                    runStartupWorkOnce(this@MainActivity, startupWorkStarted, carrierRepository)
                                    // Interrupted MMS transactions are recovered on IO, after the
                                    // startup work has returned.
                                    withContext(Dispatchers.IO) { carrierRepository.recoverInterrupted() }
                                }
                            }

                            Box(Modifier.fillMaxSize()) {
                                WalletCatchUpHost()
                                // Arguments are positional, so their order must match
                                // MidnightApp's parameter list exactly.
                                MidnightApp(
                                    RequestSmsRoleCallback(this@MainActivity),
                                    startupTimings,
                                    { requestInboxRefresh(retryLocalInbox = true) },
                                    appearance,
                                    { next ->
                                        appearance = next
                                        // Persisted on every change, so the next cold start loads
                                        // the latest appearance.
                                        appearanceStore.save(next)
                                    },
                                    MainActivityOnCreateAuthenticateSensitiveRef(this@MainActivity),
                                    MainActivityOnCreateAuthenticateLockedChatsRef(this@MainActivity),
                                    conversations,
                                    query.value,
                                    unreadOnly.value,
                                    { only ->
                                        unreadOnly.value = only
                                        // Switching to or from the archive view also clears the search.
                                        query.value = ""
                                    },
                                    { threadId, before -> CarrierInboxSync.loadOlder(this@MainActivity, threadId, before) },
                                    { threadId -> CarrierInboxSync.markThreadRead(this@MainActivity, threadId) },
                                    smsOpenRequest,
                                    sectionRequest,
                                    { sectionRequest = null },
                                    smsComposeRequest,
                                    { smsComposeRequest = null },
                                    composeLinkError,
                                    { composeLinkError = false },
                                    {
                                        // Besides clearing the request, the current intent is
                                        // rewritten, because onCreate re-reads getIntent on
                                        // recreation and would otherwise reopen the same thread.
                                        smsOpenRequest = null
                                        intent.action = Intent.ACTION_MAIN
                                        intent.data = null
                                    },
                                    { threadId -> CarrierInboxSync.refreshThread(this@MainActivity, threadId) },
                                    { query.value = it },
                                    { id -> lifecycleScope.launch { inboxRepository.delete(id) } },
                                    carrierReady,
                                    activeSimLines,
                                    { id -> markMessageRead(id) },
                                    { conversation, body, plan ->
                                        SmsSendCoordinator.get(this@MainActivity).start(
                                            OutgoingSmsRequest(
                                                conversation.id,
                                                conversation.address,
                                                body,
                                                plan.subscriptionId,
                                                plan.partCount,
                                                plan.usesPhoneDefault,
                                            )
                                        )
                                    },
                                    ObserveAttachmentsReference(carrierRepository)::invoke,
                                    ObserveTransactionsReference(carrierRepository)::invoke,
                                    { conversationId, uri, quality, subscriptionId, onResult ->
                                        // Stages the picked file into private MMS records; the
                                        // outcome reaches onResult on Main.
                                        lifecycleScope.launch(Dispatchers.IO) {
                                            // Runs on IO in lifecycleScope, so staging stops if
                                            // the activity is destroyed.
                                            MmsAttachmentStaging(
                                                this@MainActivity,
                                                subscriptionId,
                                                uri,
                                                mediaProcessor,
                                                quality,
                                                carrierRepository,
                                                conversationId,
                                                carrierTranscoder,
                                                mmsStagingLazy,
                                                onResult,
                                            ).run()
                                        }
                                    },
                                    { attachmentId ->
                                        lifecycleScope.launch(Dispatchers.IO) {
                                            // Removal shares the lazy staging store, so it creates
                                            // the store only if it was not created yet.
                                            MmsAttachmentRemoval(this@MainActivity, attachmentId, carrierRepository, mmsStagingLazy).run()
                                        }
                                    },
                                    { conversation, text, subscriptionId, attachmentIds, onResult ->
                                        lifecycleScope.launch(Dispatchers.IO) {
                                            sendMms(subscriptionId, conversation, text, attachmentIds, onResult)
                                        }
                                    },
                                    { id -> lifecycleScope.launch(Dispatchers.IO) { carrierRepository.retry(id) } },
                                    { id -> lifecycleScope.launch(Dispatchers.IO) { carrierRepository.cancelTransaction(id) } },
                                    { subscriptionId, onResult ->
                                        lifecycleScope.launch {
                                            // The status is read on IO, and onResult runs back on
                                            // lifecycleScope's main dispatcher.
                                            onResult(
                                                withContext(Dispatchers.IO) {
                                                    AndroidSmsReliability.status(this@MainActivity, subscriptionId)
                                                }
                                            )
                                        }
                                    },
                                    MainActivityOnCreateMmsStagingLoader(mmsStagingLazy),
                                )
                                // Read during composition; the effect below restarts only when the
                                // replay id changes.
                                val replay = LaunchGate.replay
                                // A replay request shows the launch overlay again.
                                LaunchedEffect(replay?.id, block = MainActivityOnCreateLaunchReplay(replay, this@MainActivity))
                                // Drawn last inside the Box, so the overlay covers the shell until
                                // it finishes.
                                if (launchOverlayVisible) {
                                    MidnightTheme(appearance) {
                                        // The key ties the overlay's internal state to launchRun.
                                        key(launchRun) {
                                            LaunchOverlay(launchIntroPending, launchFromLauncher) {
                                                // On finish the overlay hides, the intro flag
                                                // clears, and the gate's result is consumed once.
                                                launchOverlayVisible = false
                                                launchIntroPending = false
                                                LaunchGate.consume()?.let { finished ->
                                                    finished.section
                                                        ?.takeIf { Distribution.section(it) == it }
                                                        ?.let { sectionRequest = it to System.nanoTime() }
                                                    // The community request goes back into LaunchGate as
                                                    // a flag for the shell to pick up.
                                                    if (finished.createCommunity) {
                                                        LaunchGate.createCommunityRequested = true
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Collected outside the gate's content, so the call screen can decide to show
                    // even while the content is hidden.
                    val protection by appProtectionController.state.collectAsState()
                    val call by SignalCalls.state.collectAsState()
                    // A live call stays reachable above the locked content.
                    if (CallOverLock.shows(!protection.showContent, CallLifecycle.live(call?.phase))) {
                        // CallOverLock decides whether a live call is shown over hidden content.
                        MidnightTheme(appearance) { SignalCallScreen() }
                    }
                }
            }
        }
    }

    /**
     * A retry bumps the epoch before the active check, so the inbox flow is re-subscribed even
     * while a carrier refresh is already running.
     */
    internal fun requestInboxRefresh(retryLocalInbox: Boolean = false) {
        if (retryLocalInbox) {
            startupTimings.retryInbox()
            inboxObservationEpoch += 1
        }
        // At most one carrier refresh runs at a time; a second request while one is active only
        // gets the retry effects above.
        if (inboxRefreshJob?.isActive == true) return
        // Access is checked at call time; without it the refresh is not launched at all.
        val accessAtStart = canReadCarrierMessages(this)
        if (!accessAtStart) {
            // Local history remains visible, so this restriction is the normal
            // inbox's final state: show inline access choices, not retry text.
            startupTimings.refreshFinished(InboxRefreshPhase.ACCESS_NEEDED)
            // ACCESS_NEEDED is recorded as the final phase, not a failure.
            return
        }
        // The started phase is recorded just before the refresh coroutine is launched.
        startupTimings.refreshStarted()
        inboxRefreshJob = lifecycleScope.launch {
            try {
                // The refresh result reports success or failure through isSuccess, which picks
                // READY or FAILED.
                val result = CarrierInboxSync.refresh(this@MainActivity)
                startupTimings.refreshFinished(
                    if (result.isSuccess) InboxRefreshPhase.READY else InboxRefreshPhase.FAILED,
                )
            } catch (error: CancellationException) {
                // kotlinx's CancellationException is this java.util.concurrent type, so rethrowing
                // it keeps cancellation working; otherwise the Exception catch would swallow it
                // and record FAILED.
                throw error
            } catch (error: Exception) {
                // A content-provider fault must not crash the activity.
                startupTimings.refreshFinished(InboxRefreshPhase.FAILED)
            }
        }
    }

    /**
     * Marketing capture is re-evaluated for each delivered intent, before the framework call.
     */
    override fun onNewIntent(newIntent: Intent) {
        MarketingCapture.consider(newIntent)
        super.onNewIntent(newIntent)
        // setIntent makes getIntent return this intent, so the later rewrites and the open-request
        // clearing act on it.
        setIntent(newIntent)
        receiveAppIntent(newIntent)
    }

    /** Reads an app intent once, at launch or on re-delivery, and clears the
     *  consumed parts so a later relaunch cannot repeat them. */
    private fun receiveAppIntent(incoming: Intent?) {
        // hasPayload is true for a null intent and for any data, clip data, selector or non-empty
        // extras; FirstAccountLaunchPolicy weighs it with the action and categories.
        launcherEntryRequested = FirstAccountLaunchPolicy.launcher(
            action = incoming?.action,
            categories = incoming?.categories,
            hasPayload = incoming == null ||
                incoming.data != null ||
                incoming.clipData != null ||
                incoming.selector != null ||
                incoming.extras?.isEmpty == false,
        )
        // Each recognised action below rewrites the intent to ACTION_MAIN with empty extras before
        // returning, so only one handler consumes an intent.
        if (SignalCallNotifications.handleAnswer(this, incoming)) {
            incoming!!.action = Intent.ACTION_MAIN
            incoming.replaceExtras(Bundle())
            return
        }
        // A widget intent goes nowhere but the home tab.
        if (WidgetOpenRequests.receive(incoming)) {
            // Cleared exactly like the answer intent, so re-delivery lands on the home tab.
            incoming!!.action = Intent.ACTION_MAIN
            incoming.replaceExtras(Bundle())
            return
        }
        // A reminderId longer than 64 characters, or a missing one, is dropped, but the intent is
        // still cleared.
        if (incoming?.action == "com.renvotro.midnightmessenger.OPEN_REMINDER") {
            // The reminder id is bounded; longer values are ignored.
            incoming.getStringExtra("reminderId")
                ?.takeIf { it.length <= 64 }
                ?.let { ReminderOpenRequests.open(it) }
            incoming.action = Intent.ACTION_MAIN
            incoming.replaceExtras(Bundle())
            return
        }
        if (incoming?.action == "com.renvotro.midnightmessenger.OPEN_NEW_MESSAGE") {
            // A missing chat extra opens nothing, but the intent is still consumed.
            incoming.getStringExtra("chat")?.let { NewMessageOpen.open(it) }
            incoming.action = Intent.ACTION_MAIN
            incoming.replaceExtras(Bundle())
            return
        }
        // Launcher shortcuts carry only an allowlisted section name.
        if (incoming?.action == "com.renvotro.midnightmessenger.OPEN_SECTION") {
            val section = incoming.getStringExtra("section")
            // The section must be in the fixed set and map to itself in Distribution. For example,
            // "wallet" passes the set but is dropped if Distribution.section maps it to another
            // name. A null section is not in the set, so the !! is reached only with a value.
            if (section in setOf("phone", "messages", "community", "wallet", "you", "cells") &&
                Distribution.section(section!!) == section
            ) {
                // Fresh per activation (see sectionRequest).
                sectionRequest = section to System.nanoTime()
            }
            // Cleared whether or not the section was accepted.
            incoming.action = Intent.ACTION_MAIN
            incoming.replaceExtras(Bundle())
            return
        }
        // The intent is cleared before the result is used, so a failed handoff is also consumed,
        // leaving only the notice.
        if (incoming?.action == Intent.ACTION_SENDTO) {
            // Only plain text without attachments or a subject can become a
            // local composer target; parsing failures never throw.
            val compose = try {
                // && binds tighter than ||, so the last term rejects only a non-null type other
                // than text/plain. A null type or text/plain passes, while any stream, clip data,
                // subject or EXTRA_TEXT rejects the whole handoff.
                if (
                    incoming.hasExtra(Intent.EXTRA_STREAM) ||
                    incoming.clipData != null ||
                    incoming.hasExtra("subject") ||
                    incoming.hasExtra(Intent.EXTRA_TEXT) ||
                    incoming.type != null && incoming.type != "text/plain"
                ) null else ExternalSmsCompose.parse(
                    incoming.dataString,
                    incoming.getStringExtra("sms_body"),
                )
            } catch (_: Exception) { null }
            // Action, data, clip data and extras are all wiped, so nothing from the handoff
            // survives a recreation.
            incoming.action = Intent.ACTION_MAIN
            incoming.data = null
            incoming.clipData = null
            incoming.replaceExtras(Bundle())
            // A rejected handoff leaves any earlier compose request in place and only raises the
            // notice.
            if (compose == null) {
                composeLinkError = true
            } else {
                // An accepted handoff replaces any pending notification open and clears an earlier
                // notice; the nanoTime stamp makes repeated identical handoffs distinct.
                smsOpenRequest = null
                composeLinkError = false
                smsComposeRequest = SmsComposeRequest(compose, System.nanoTime())
            }
            return
        }
        // Cell links: https, or midnightselect://cell.
        if (incoming?.action == Intent.ACTION_VIEW &&
            (incoming.data?.scheme.equals("https", ignoreCase = true) ||
                incoming.data?.scheme.equals("midnightselect", ignoreCase = true) &&
                incoming.data?.host.equals("cell", ignoreCase = true))
        ) {
            // Reached for any https link regardless of host, or for a midnightselect link only
            // with host cell, because && binds tighter than ||; String?.equals also handles a null
            // scheme or host. The link is parsed before the intent is wiped.
            val link = WebLinks.parse(incoming.dataString)
            incoming.action = Intent.ACTION_MAIN
            incoming.data = null
            incoming.clipData = null
            incoming.replaceExtras(Bundle())
            // A malformed link still reaches the shell as an invalid target.
            WebLinkRequests.open(
                link ?: WebLinks.Target.Invalid("That link isn't one CarrierMSG can open.")
            )
            // An unparsable link still becomes an Invalid target, so the shell shows a message
            // instead of nothing.
            return
        }
        // Runs only when no earlier branch returned; an intent that SmsNotificationPolicy does not
        // map to a thread changes nothing.
        SmsNotificationPolicy.threadId(incoming?.action, incoming?.dataString)?.let { threadId ->
            // A notification open replaces any pending compose handoff.
            smsComposeRequest = null
            composeLinkError = false
            // The nanoTime stamp makes re-opening the same thread a new request.
            smsOpenRequest = SmsOpenRequest(threadId, System.nanoTime())
        }
    }

    // Every in-app launch of another activity is reported to app protection.
    override fun startActivity(intent: Intent, options: Bundle?) {
        // runCatching means a failure while reporting never blocks the launch itself.
        runCatching { appProtectionController.inAppFlowStarted() }
        super.startActivity(intent, options)
    }

    /**
     * Same reporting as startActivity, for result-returning launches such as the permission and
     * role launchers.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        runCatching { appProtectionController.inAppFlowStarted() }
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun startIntentSenderForResult(
        intent: IntentSender, requestCode: Int, fillInIntent: Intent?,
        flagsMask: Int, flagsValues: Int, extraFlags: Int, options: Bundle?,
    ) {
        // Intent-sender launches are reported the same way before the framework launch.
        runCatching { appProtectionController.inAppFlowStarted() }
        super.startIntentSenderForResult(
            intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options,
        )
    }

    /** Whether the current call is worth floating in picture-in-picture. */
    private fun pipWanted(): Boolean {
        // With no call state there is nothing to float.
        val call = SignalCalls.state.value ?: return false
        return CallPip.wants(
            connected = call.phase == CallPhase.IN_CALL,
            video = call.video,
            anyVideoTrack = call.remoteVideo != null || call.localVideo != null ||
                call.directRemote != null || call.directLocal != null ||
                call.remoteVideos.isNotEmpty(),
            ended = call.phase == CallPhase.ENDED,
        )
    }

    /**
     * Builds an explicit broadcast to CallPipActionReceiver. The request code keeps the two
     * PendingIntents apart, since extras do not count toward PendingIntent identity, and
     * FLAG_UPDATE_CURRENT refreshes the extra on reuse.
     */
    private fun pipAction(what: String, icon: Int, title: String, code: Int): RemoteAction {
        val intent = Intent("app.carriermsg.call.PIP")
            .setPackage(packageName)
            .setClass(this, CallPipActionReceiver::class.java)
            .putExtra("what", what)
        val pending = PendingIntent.getBroadcast(
            this, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The title serves as both title and content description.
        return RemoteAction(Icon.createWithResource(this, icon), title, title, pending)
    }

    /**
     * Rebuilt on every updatePip and on each PiP entry below API 31, so the actions and auto-enter
     * always match the current call.
     */
    private fun pipParams(): PictureInPictureParams {
        val muted = SignalCalls.state.value?.muted == true
        // 9:16 gives a portrait window.
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(9, 16))
        // The mute action reflects the current mute state whenever the
        // params are rebuilt.
        val actions = listOf(
            pipAction(
                "mute",
                if (muted) R.drawable.ic_pip_mic_off else R.drawable.ic_pip_mic,
                getString(if (muted) R.string.call_unmute else R.string.call_mute),
                6441,
            ),
            pipAction(
                "end",
                R.drawable.ic_pip_call_end,
                getString(R.string.call_end),
                6442,
            ),
        )
        // Exactly two actions are set: mute or unmute, then end.
        builder.setActions(actions)
        // From API 31 the system enters PiP on its own when auto-enter is set; here that holds
        // only while pipWanted is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(pipWanted())
            builder.setSeamlessResizeEnabled(false)
        }
        return builder.build()
    }

    /** Refresh the PiP params for the current call, and leave PiP once there
     *  is no call or it has ended. Safe no-op if PiP is unsupported. */
    fun updatePip() {
        // Without the PiP feature nothing is set and nothing is left.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        // Failures while setting the params are ignored.
        runCatching { setPictureInPictureParams(pipParams()) }
        // Outside PiP only the params are refreshed.
        if (!isInPictureInPictureMode) return
        val call = SignalCalls.state.value
        // A missing or ended call in PiP sends the task to the back.
        if (call == null || call.phase == CallPhase.ENDED) {
            // Send the task to the background rather than leaving a stale
            // floating window up.
            runCatching { moveTaskToBack(false) }
        }
    }

    /** Enter PiP when the user leaves the app during a call.
     *  API < 31 fallback: on API 31+ the auto-enter param handles it. */
    override fun onUserLeaveHint() {
        // Below API 31 this is the only path into PiP; from 31 on, the auto-enter param set in
        // pipParams does it.
        super.onUserLeaveHint()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
        if (!pipWanted()) return
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        // Entering can fail, for example while the activity state does not allow it; runCatching
        // ignores that.
        runCatching { enterPictureInPictureMode(pipParams()) }
    }

    /**
     * Publishes the mode to CallPip, which switches the composition between the call window and
     * the shell.
     */
    override fun onPictureInPictureModeChanged(isInPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPip, newConfig)
        CallPip.setInPip(isInPip)
    }

    /**
     * Protection resumes with the current device-lock state, and the window flags are applied
     * before super.onResume, so the first resumed frame already has them.
     */
    override fun onResume() {
        SignalNotifications.appOnScreen = true
        // The device-lock state from KeyguardManager is passed on each resume.
        appProtectionController.resume(getSystemService(KeyguardManager::class.java)!!.isDeviceLocked)
        appAuthenticator.checkScreenLock()
        applyScreenProtection()
        super.onResume()
        // Re-check carrier access so changes made while away take effect.
        refreshCarrierAccess()
        // Message expiry is refreshed on every resume.
        MessageExpiryWorker.refresh(applicationContext)
    }

    /**
     * Protection is told first, and the flags are reapplied while the window is still visible.
     */
    override fun onPause() {
        appProtectionController.pause()
        applyScreenProtection()
        super.onPause()
    }

    /**
     * Restores the camera only when the last stop hid the activity without PiP, then clears the
     * flag.
     */
    override fun onStart() {
        super.onStart()
        if (hiddenWithoutPip) SignalCalls.cameraBackOnScreen(true)
        hiddenWithoutPip = false
    }

    override fun onStop() {
        // Configuration changes such as rotation skip these stop effects, so a rotation does not
        // relock chats, refresh widgets or queue a backup.
        if (!isChangingConfigurations) hiddenWithoutPip = !isInPictureInPictureMode
        SignalNotifications.appOnScreen = false
        if (!isChangingConfigurations) LockedChatsSession.relock()
        if (!isChangingConfigurations) HomeWidgets.requestRefresh(this)
        if (!isChangingConfigurations) {
            AccountBackupWorker.enqueue(applicationContext)
        }
        // The controller gets the flag itself and decides what a configuration-change stop means.
        appProtectionController.stopped(isChangingConfigurations)
        applyScreenProtection()
        super.onStop()
    }

    /**
     * Cleared only if it still holds this instance's launcher, so a launcher set by another
     * instance stays.
     */
    override fun onDestroy() {
        // Drop the launcher this dying activity owns.
        if (ProfileEditSession.launcher === profilePhotoLauncher) ProfileEditSession.launcher = null
        // Cancels any authentication still tied to this activity.
        appAuthenticator.cancel()
        // Unregisters only after a successful registration in onCreate.
        if (screenReceiverRegistered) unregisterReceiver(screenOffReceiver)
        super.onDestroy()
    }

    /**
     * Re-reads access and records the role on every call: after permission results, on resume, and
     * from the SMS role launcher path.
     */
    private fun refreshCarrierAccess() {
        carrierReady = canReadCarrierMessages(this)
        AndroidSmsReliability.recordRole(this, carrierReady)
        // Any older SIM lookup is cancelled before a new decision.
        simRefreshJob?.cancel()
        if (!carrierReady) {
            // Without access no lookup runs, and the SIM lines clear at once.
            activeSimLines = emptyList()
            return
        }
        simRefreshJob = lifecycleScope.launch {
            // The SIM lookup runs on IO; the assignment happens back on the main dispatcher.
            activeSimLines = withContext(Dispatchers.IO, MainActivityRefreshCarrierAccess(this@MainActivity))
        }
    }

    /** Ask to become the default SMS app. */
    fun requestSmsRole() {
        // From API 29 the SMS role goes through RoleManager; older releases use
        // ACTION_CHANGE_DEFAULT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = getSystemService(ROLE_SERVICE) as RoleManager
            // If the role is not available on the device, nothing happens.
            if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) return
            // If the role is already held, the role dialog is skipped and permissions are
            // requested directly.
            if (roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                requestCarrierPermissions()
                return
            }
            val roleIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
            // smsRoleLauncher requests carrier permissions only on RESULT_OK.
            smsRoleLauncher.launch(roleIntent)
        } else {
            // Before API 29, being the default SMS package also goes straight to the permission
            // request.
            if (Telephony.Sms.getDefaultSmsPackage(this) == packageName) { requestCarrierPermissions(); return }
            val changeIntent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName)
            smsRoleLauncher.launch(changeIntent)
        }
    }

    /**
     * READ_PHONE_STATE is requested along with the SMS permissions, but the result check ignores
     * it.
     */
    private fun requestCarrierPermissions() {
        carrierPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE,
            )
        )
    }

    /**
     * Approval runs through approveIfStillOpen, so a late success does nothing once the content is
     * hidden.
     */
    fun authenticateLockedChats(onApproved: () -> Unit, onUnavailable: () -> Unit) {
        val action = getString(R.string.main_auth_open_locked_chats)
        // onUnavailable is passed through unchanged.
        appAuthenticator.requestAction(action, { approveIfStillOpen(onApproved) }, onUnavailable)
    }

    /**
     * There is no unavailable path here; the empty lambda leaves the balances locked.
     */
    fun authenticateSensitive(onApproved: () -> Unit) {
        val action = getString(R.string.main_auth_unlock_balances)
        appAuthenticator.requestAction(action, { approveIfStillOpen(onApproved) }) { }
    }

    /** Re-reads the protection and device-lock state before approving: the
     *  approval itself grants nothing once the content is no longer shown. */
    private fun approveIfStillOpen(onApproved: () -> Unit) {
        // Approves only while content is shown, the app is in the foreground and the device is
        // unlocked, each read at approval time.
        val protection = appProtectionController.state.value
        if (protection.showContent && protection.foreground &&
            !getSystemService(KeyguardManager::class.java)!!.isDeviceLocked
        ) onApproved()
    }
}
