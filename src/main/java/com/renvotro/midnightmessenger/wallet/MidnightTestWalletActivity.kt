/*
 * Runs the Midnight test wallet screen as Compose state fields that the composables read and the
 * handlers write. The wallet runtime lives in a hidden WebView: viewCreated and reloadRuntime load
 * the runtime page, bind gives it a message port, and onRuntime turns its messages into progress,
 * balances, addresses, checkpoints and send results. A session counter, raised on every stop,
 * makes any port, callback or post from an earlier page load do nothing. Tor status sets
 * routeReady through applyRoute, and runtimeWanted gates every load. A payment goes from review
 * into pending, is shown by Review, and only send hands it to the runtime.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebMessagePortCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.renvotro.midnightmessenger.privacy.TorController
import com.renvotro.midnightmessenger.privacy.TorStatus
import com.renvotro.midnightmessenger.signal.MidnightSelectLinks
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signalpilot.FeesCovered
import com.renvotro.midnightmessenger.ui.AndroidAppearanceStore
import com.renvotro.midnightmessenger.ui.MidnightTheme
import com.renvotro.midnightmessenger.ui.WalletReceiveDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.math.BigInteger
import org.json.JSONObject

/**
 * The Midnight Preview test wallet. It creates or opens the wallet kept in
 * [MidnightTestWalletStore], runs the bundled wallet runtime page in a WebView (handing it the
 * checkpoint and seed over a web message port), shows what the runtime reports, and opens backup
 * and recovery. Opened with no request it shows the simple wallet ([EasyWallet]); "More" leads to
 * the full screen. Extras: "openAction" (send, receive, scan, tusd-send, tusd-receive), "payTo",
 * "tipUsername" with "tipLabel", "payAmount" (in base units) and "tipPrivate".
 */
class MidnightTestWalletActivity : FragmentActivity(), EasyWalletActions {
    companion object {
        /**
         * Set once with the companion; every address check, label and faucet link on this screen
         * uses this one network.
         */
        val NETWORK = MidnightNetworkConfig.ACTIVE

        /**
         * True while this screen routes all WebView traffic through Tor with a process-wide proxy
         * override; the background catch-up stays off meanwhile.
         */
        @Volatile
        var webTrafficOverridden = false
            /**
             * Written only by this class: set true in the proxy-override callback and false in
             * clearRoute's callback. Being in the companion, it is one flag for all instances.
             */
            private set

        private const val TAG = "MidnightTestWallet"
    }

    /** What the wallet runtime page is doing. */
    private enum class Runtime { OFF, WAITING_FOR_TOR, LOADING, SYNCING, SYNCED, UNAVAILABLE }

    /**
     * Assigned from the pool at the start of onCreate; any read before that throws.
     */
    lateinit var store: MidnightTestWalletStore
    /**
     * These are public so code handed this activity can write them. As Compose state, each write
     * redraws whatever reads them.
     */
    var sponsorGate by mutableStateOf(SponsorGate.State.OFF)
    var easyAskMessage by mutableStateOf<String?>(null)
    var keeperSaved by mutableStateOf<Boolean?>(null)
    var keeperFees by mutableStateOf<FeesCovered?>(null)
    var lastSaved by mutableStateOf<Long?>(null)

    private var hasWallet by mutableStateOf(false)
    private var backedUp by mutableStateOf(false)
    /**
     * Changed by stopRuntime, reloadRuntime, applyRoute and the runtime's progress and error
     * messages. It drives the status text and every send button.
     */
    private var runtime by mutableStateOf(Runtime.OFF)
    private var runtimeNote by mutableStateOf<String?>(null)
    private var syncFraction by mutableStateOf<Float?>(null)
    private var addresses by mutableStateOf<JSONObject?>(null)
    private var notice by mutableStateOf<String?>(null)
    /**
     * True only once Tor is off or the proxy override has been applied. It is false while Tor is
     * connecting or the WebView cannot take an override, which keeps runtimeWanted false.
     */
    private var routeReady by mutableStateOf(false)
    /**
     * Null means no send is in progress. send sets "submitted" and the runtime's result messages
     * replace it; every review button stays disabled while it is set.
     */
    private var sendStage by mutableStateOf<String?>(null)
    /**
     * The asset label and address for the QR dialog. A non-null value shows WalletReceiveDialog,
     * and closing the dialog sets it back to null.
     */
    private var receiving by mutableStateOf<Pair<String, String>?>(null)
    /**
     * Null with full false shows the simple wallet. Null with full true shows the full screen with
     * Send and Receive buttons.
     */
    private var section by mutableStateOf<WalletHome.Section?>(null)
    private var recipient by mutableStateOf<PickedRecipient?>(null)
    private var amountInput by mutableStateOf("")
    /**
     * A counter rather than a flag: each increment is a new request for the recipient picker to
     * open its scanner.
     */
    private var scanRequests by mutableStateOf(0)
    /**
     * Holds "looking", "missing", "unshared" or "asked" as RequestCard reads them, or empty for no
     * tip. It is a plain MutableState so the tip helpers can write it.
     */
    private val tipState = mutableStateOf("")
    private val tipNote = mutableStateOf<String?>(null)
    private val tipAccount = mutableStateOf<String?>(null)
    private var askPeople by mutableStateOf<List<EasyPerson>>(emptyList())
    /** The runtime's last progress and balances messages. */
    private var progress by mutableStateOf<JSONObject?>(null)
    private var balances by mutableStateOf<JSONObject?>(null)
    /** The payment under review, and the last one handed to the runtime. */
    private var pending by mutableStateOf<JSONObject?>(null)
    private var sent by mutableStateOf<JSONObject?>(null)
    private var addressInput by mutableStateOf("")
    /** Which side the receive and test-dollar chips are on. */
    private var privateChosen by mutableStateOf(false)
    /** The address a chat asked to be paid at, for the payment's plain-words check. */
    private var chatRequested: String? = null
    private var full by mutableStateOf(false)
    /**
     * Raised on every pick, so EasyWallet sees a new pick even when the same recipient is chosen
     * again.
     */
    private var picks by mutableStateOf(0)
    private var usernameRequests by mutableStateOf(0)
    /**
     * Collects timed DUST readings from balances messages; RuntimeStatus asks it for the measured
     * rate.
     */
    private val dustRate = DustRateTracker()

    private var view: WebView? = null
    private var port: WebMessagePortCompat? = null
    /**
     * Raised by every stopRuntime. Ports, callbacks and posts compare the value captured at bind,
     * so anything from an earlier page load is ignored.
     */
    private var session = 0

    /**
     * Every return refreshes. Only RESULT_RESTORED also drops the runtime's addresses, tells the
     * background catch-up the wallet changed, and reloads the runtime so the new wallet's
     * checkpoint and seed are handed over.
     */
    private val recovery = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        refresh()
        // A restored wallet makes the runtime's progress and the catch-up's flag obsolete.
        if (result.resultCode == MidnightWalletRecoveryActivity.RESULT_RESTORED) {
            addresses = null
            WalletCatchUp.walletChanged()
            reloadRuntime()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seed-bearing screen: no screenshots, no autofill.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Together with FLAG_SECURE above, this keeps autofill off the whole view tree.
        window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        // The pooled store is shared with recovery, so refresh sees a restore made into it.
        store = MidnightTestStorePool.store(this)
        refresh()
        // The launching intent is read once, here.
        readRequest(intent)
        lifecycleScope.launch {
            // Tor status is collected only while the screen is started; collection stops on stop
            // and begins again on start.
            repeatOnLifecycle(Lifecycle.State.STARTED) { TorController.status.collect(TorStatusCollector(this@MidnightTestWalletActivity)) }
        }
        lifecycleScope.launch {
            val home = withContext(Dispatchers.IO) { SignalMessaging.sponsorHome() }
            // Without a sponsor home, the gate comes from SponsorGate.read(null).
            sponsorGate = withContext(Dispatchers.IO) { home?.let { refreshSponsorState(it) } ?: SponsorGate.read(null) }
            // This returns at once when no port is bound yet; the runtime's "ready" message posts
            // the config again once one is.
            postSponsorConfig()
            // A failed lookup leaves keeperFees null.
            keeperFees = SignalMessaging.feesCovered().getOrNull()
        }
        setContent {
            val appearance = remember {
                // Read once per composition from the preferences named "MainActivity", so the
                // wallet uses the same stored appearance.
                AndroidAppearanceStore(getSharedPreferences("MainActivity", Context.MODE_PRIVATE)).load()
            }
            MidnightTheme(appearance) {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.fillMaxSize().systemBarsPadding().imePadding()
                            .verticalScroll(rememberScrollState()).padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) { Content() }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The foreground screen runs its own runtime, so the background catch-up pauses.
        WalletCatchUp.claim(this)
    }

    override fun onStop() {
        // Released in onStop to pair with the claim in onStart, so the catch-up can resume
        // whenever this screen leaves the foreground.
        WalletCatchUp.release(this)
        super.onStop()
    }

    override fun onDestroy() {
        // The port is closed before the WebView is destroyed. Any proxy override is cleared
        // because it is process-wide and would outlive this screen.
        port?.close()
        port = null
        view?.destroy()
        view = null
        clearRoute()
        super.onDestroy()
    }

    /**
     * backedUp is asked only when a wallet exists. Saved addresses that are missing or fail to
     * parse as JSON become null instead of failing.
     */
    private fun refresh() {
        hasWallet = store.exists()
        backedUp = hasWallet && store.backedUp()
        addresses = if (hasWallet) runCatching { store.addresses()?.let(::JSONObject) }.getOrNull() else null
    }

    private fun readRequest(intent: Intent) {
        val action = intent.getStringExtra("openAction")
        // An unknown or missing action leaves section null, which opens the simple wallet.
        section = when (action) {
            "receive" -> WalletHome.section(WalletHome.Action.RECEIVE)
            "send" -> WalletHome.section(WalletHome.Action.SEND)
            "scan" -> WalletHome.section(WalletHome.Action.SCAN)
            "tusd-send", "tusd-receive" ->
                WalletHome.testDollarSection(action == "tusd-send", TestDollar.deployment(this) != null).also {
                    // A null test-dollar section leaves the home screen open with this notice.
                    if (it == null) notice = "The test dollar is not deployed on ${NETWORK.label} yet."
                }
            else -> null
        }
        // Only a section for which receiveStartsPrivate returns true starts on the private chip; a
        // null section starts public.
        privateChosen = section?.let(WalletHome::receiveStartsPrivate) == true
        if (action == "scan") scanRequests++
        intent.getStringExtra("payTo")?.let { address ->
            section = WalletHome.Section.PAY
            // Kept for the plain-words check in Review. The address is also picked as the
            // recipient on this network.
            chatRequested = address
            pick(PickedRecipient("midnight", NETWORK.id, address, null))
        }
        // Both callers (a tip, a chat payment) hand the amount in base units.
        intent.getStringExtra("payAmount")?.toBigIntegerOrNull()?.takeIf { it.signum() > 0 }
            ?.let { amountInput = CardanoAmounts.display(it) }
        // Without a tipUsername the request ends here, after payTo and payAmount have already been
        // applied.
        val user = intent.getStringExtra("tipUsername") ?: return
        section = WalletHome.Section.PAY
        // "looking" shows until tipRecipientLookup writes its outcome to the same state.
        tipState.value = "looking"
        val label = intent.getStringExtra("tipLabel")
        lifecycleScope.launch {
            // A found address is picked with the name found. When a tip label was given, " · " and
            // the label follow the name.
            tipRecipientLookup(
                this@MidnightTestWalletActivity,
                user,
                intent.getBooleanExtra("tipPrivate", false),
                onFound = { address, who -> pick(PickedRecipient("midnight", NETWORK.id, address, label?.let { "$who · $it" } ?: who)) },
                state = tipState,
                accountId = tipAccount,
            )
        }
    }

    /** Creates the test wallet and starts its runtime. */
    fun createWallet() {
        // A tap once a wallet exists does nothing.
        if (hasWallet) return
        lifecycleScope.launch {
            // The wallet is created on the IO dispatcher, and the outcome is handled back on the
            // main thread.
            withContext(Dispatchers.IO) { createWalletResult(this@MidnightTestWalletActivity) }
                .onSuccess {
                    refresh()
                    WalletCatchUp.walletChanged()
                    notice = "Test wallet created. Back up its 24 words before adding test tokens."
                    // After refresh hasWallet is true, so runtimeWanted can pass and the runtime
                    // starts for the new wallet.
                    reloadRuntime()
                }
                .onFailure { notice = "The test wallet could not be created on this phone." }
        }
    }

    /** Opens backup and recovery; a restore there replaces this screen's wallet. */
    fun openRecovery() {
        recovery.launch(Intent(this, MidnightWalletRecoveryActivity::class.java))
    }

    /**
     * Routes the runtime's WebView traffic for the current Tor state. With Tor on, the page runs
     * only once every WebView request goes through Tor's tunnel port; it never runs direct meanwhile.
     */
    fun applyRoute(status: TorStatus) {
        when (status) {
            TorStatus.Off -> {
                // With Tor off, any override is cleared and the runtime may run direct.
                clearRoute()
                routeReady = true
                // A runtime that is already bound keeps running; only an unbound one is loaded.
                if (port == null) reloadRuntime()
            }
            is TorStatus.Connected -> {
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                    // Without proxy override support the screen cannot route through Tor.
                    // routeReady stays false, so runtimeWanted blocks any new load.
                    routeReady = false
                    runtime = Runtime.WAITING_FOR_TOR
                    runtimeNote = "This phone's WebView can't send wallet traffic through Tor."
                    return
                }
                // Every WebView request goes to Tor's tunnel port on loopback.
                val config = ProxyConfig.Builder().addProxyRule("127.0.0.1:${status.tunnelPort}").build()
                ProxyController.getInstance().setProxyOverride(config, mainExecutor) {
                    // The flag is set inside the callback, once the override is in place, so
                    // clearRoute only clears an override that exists.
                    webTrafficOverridden = true
                    // The screen may have been destroyed while the override was pending.
                    // onDestroy's clearRoute then returned early because the flag was still false,
                    // so the override is cleared here.
                    if (isDestroyed) {
                        clearRoute()
                        return@setProxyOverride
                    }
                    routeReady = true
                    reloadRuntime()
                }
            }
            else -> {
                // Tor is on but not connected: the runtime stops rather than going direct.
                routeReady = false
                // Stopped first, so stopRuntime's own state change is then replaced by
                // WAITING_FOR_TOR.
                stopRuntime()
                runtime = Runtime.WAITING_FOR_TOR
            }
        }
    }

    private fun clearRoute() {
        // There is nothing to clear when no override was set or the feature is missing. The flag
        // goes back to false only after the override is actually cleared.
        if (!webTrafficOverridden || !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return
        ProxyController.getInstance().clearProxyOverride(mainExecutor) { webTrafficOverridden = false }
    }

    /**
     * All of these must hold: a wallet, a ready route, a runtime bundle that matches this build's
     * assets, and WebView support for message channels and ArrayBuffer messages, which the seed
     * needs.
     */
    private fun runtimeWanted(): Boolean =
        hasWallet && routeReady && WalletRuntimePage.bundleMatches(assets) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.CREATE_WEB_MESSAGE_CHANNEL) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER)

    private fun viewCreated(webView: WebView) {
        // A new WebView replaces the old one, which is destroyed, and the runtime is reloaded into
        // it.
        view?.destroy()
        view = webView
        WalletRuntimePage.configure(webView, assets, runtimeViewBinder(this))
        reloadRuntime()
    }

    private fun reloadRuntime() {
        // Stopping first starts a new session even when no load follows, so the old page and port
        // go quiet either way.
        stopRuntime()
        val webView = view ?: return
        if (!runtimeWanted()) return
        runtime = Runtime.LOADING
        runtimeNote = null
        webView.loadUrl(WalletRuntimePage.PAGE_URL)
    }

    private fun stopRuntime() {
        // Raised before the port closes, so messages still arriving from the old port fail the
        // session check.
        session++
        port?.close()
        port = null
        // Loading about:blank unloads the runtime page so it stops running in the WebView.
        view?.loadUrl("about:blank")
        // WAITING_FOR_TOR is kept so the status still tells why nothing runs.
        if (runtime != Runtime.WAITING_FOR_TOR) runtime = Runtime.OFF
    }

    /** Called once the runtime page listens: hands it a message port and serves its requests. */
    fun bind(webView: WebView) {
        // Ignored when a port is already bound, when the call comes from a WebView this screen no
        // longer holds, or when the runtime is no longer wanted.
        if (port != null || webView !== view || !runtimeWanted()) return
        val channel = WebViewCompat.createWebMessageChannel(webView)
        // This end stays here; channel[1] is transferred to the page below.
        val local = channel[0]
        port = local
        // The session at bind time; every message and reply checks it against the current one.
        val mySession = session
        local.setWebMessageCallback(object : WebMessagePortCompat.WebMessageCallbackCompat() {
            override fun onMessage(sender: WebMessagePortCompat, message: WebMessageCompat?) {
                // WebView hands each message a new wrapper of the port, so the bound port is
                // checked, not the sender's identity.
                if (port !== local || mySession != session || message?.type != WebMessageCompat.TYPE_STRING) return
                val text = message.data ?: return
                // A message that is not valid JSON, or whose handler throws, is logged without its
                // content and dropped.
                runCatching { onRuntime(JSONObject(text), local, mySession) }
                    .onFailure { Log.w(TAG, "wallet: runtime message rejected") }
            }
        })
        // Posting to the page's origin means only a page of that origin receives the port.
        WebViewCompat.postWebMessage(
            webView,
            WebMessageCompat(WalletRuntimePage.CHANNEL, arrayOf(channel[1])),
            Uri.parse("https://${WalletRuntimePage.ORIGIN_HOST}"),
        )
    }

    /**
     * A post counts only when the target is still the bound port, the session has not moved on,
     * and postMessage did not throw.
     */
    private fun post(target: WebMessagePortCompat, mySession: Int, message: WebMessageCompat): Boolean =
        port === target && session == mySession && runCatching { target.postMessage(message) }.isSuccess

    private fun onRuntime(message: JSONObject, sender: WebMessagePortCompat, mySession: Int) {
        when (message.optString("op")) {
            "ready" -> lifecycleScope.launch {
                // Both are read on the IO dispatcher. The seed is a byte array, sent as an
                // ArrayBuffer message.
                val (checkpoint, seed) = withContext(Dispatchers.IO) { runtimeCheckpointSeed(this@MidnightTestWalletActivity) }
                val createdAt = withContext(Dispatchers.IO) { runtimeCreatedAt(this@MidnightTestWalletActivity) }
                try {
                    val resume = JSONObject()
                        .put("resume", checkpoint ?: JSONObject.NULL)
                        .put("createdAt", createdAt ?: JSONObject.NULL)
                    // The seed goes out only after the resume message reached the same live port.
                    if (post(sender, mySession, WebMessageCompat(resume.toString()))) post(sender, mySession, WebMessageCompat(seed))
                } finally {
                    // The seed is zeroed whether or not it was posted.
                    seed.fill(0)
                }
                // Sent after the seed, for the port just bound.
                postSponsorConfig()
            }
            "progress" -> {
                // A progress message without "synced" counts as SYNCING, and the background
                // catch-up is told the same state.
                val synced = message.optBoolean("synced")
                runtime = if (synced) Runtime.SYNCED else Runtime.SYNCING
                progress = message
                syncFraction = WalletCatchUp.fraction(message)
                WalletCatchUp.walletProgress(synced)
            }
            // Token balances of the public and private sides (token id to base units) and the
            // DUST held and its capacity, in specks.
            "balances" -> {
                balances = message
                // A DUST value that does not parse is skipped. A parsed one is converted to DUST
                // and added with the current time for the rate.
                DustBatteryMath.parseSpecks(message.optString("dust"))
                    ?.let { dustRate.add(System.currentTimeMillis(), DustBatteryMath.specksToDust(it)) }
            }
            "checkpoint" -> {
                // A missing state throws here, before anything is saved, and bind's handler drops
                // the message.
                val state = message.getString("state")
                lifecycleScope.launch {
                    // Saved only if the session is still the one that sent it, so a page already
                    // replaced cannot overwrite the checkpoint.
                    withContext(Dispatchers.IO) { if (session == mySession) store.saveCheckpoint(state) }
                    runtimeSaveTimestamp(this@MidnightTestWalletActivity)
                }
            }
            "addresses" -> {
                // All three addresses are required; a missing one throws before addresses changes.
                val saved = JSONObject()
                    .put("shielded", message.getString("shielded"))
                    .put("unshielded", message.getString("unshielded"))
                    .put("dust", message.getString("dust"))
                addresses = saved
                // Persisted off the main thread; the screen shows the addresses at once.
                lifecycleScope.launch(Dispatchers.IO) { store.saveAddresses(saved.toString()) }
            }
            "sponsorHttp" -> lifecycleScope.launch {
                val reply = withContext(Dispatchers.IO) { runtimeReply(message, this@MidnightTestWalletActivity) }
                post(sender, mySession, WebMessageCompat(reply.toString()))
            }
            "result" -> {
                // An empty stage becomes null, which clears the send state.
                sendStage = message.optString("stage").takeIf { it.isNotEmpty() }
                // On "done", the recipient of the last sent command is recorded in
                // PaidAddressMemory.
                if (sendStage == "done") sent?.optString("to")?.let { PaidAddressMemory.record(this, it) }
            }
            "notice" -> {
                // Only the exact text "checkpoint discarded" deletes the stored checkpoint. Any
                // other notice is shown cut to 200 characters, and a blank one clears the note.
                if (message.optString("message") == "checkpoint discarded") {
                    lifecycleScope.launch(Dispatchers.IO) { store.discardCheckpoint() }
                } else {
                    runtimeNote = message.optString("message").take(200).takeIf { it.isNotBlank() }
                }
            }
            "error" -> {
                // An error marks the runtime unavailable, which turns off balances and sending,
                // and shows its message cut to 200 characters.
                runtime = Runtime.UNAVAILABLE
                runtimeNote = message.optString("message").take(200).takeIf { it.isNotBlank() }
            }
        }
    }

    private fun copy(label: String, text: String) {
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
        notice = "$label copied."
    }

    private fun review() {
        // With no recipient, there is no review.
        val to = recipient?.address ?: return
        // Parsed with CardanoAmounts into base units; an unparsable, zero or negative amount is
        // refused with a notice.
        val amount = CardanoAmounts.parse(amountInput.trim())
        if (amount == null || amount.signum() <= 0) {
            notice = "Enter a positive tNIGHT amount, with up to six decimal places."
            return
        }
        // tNIGHT goes only to public (unshielded) addresses of this network.
        if (!NETWORK.unshieldedAddress.matches(to)) {
            notice = "Only public ${NETWORK.label} addresses can receive tNIGHT here."
            return
        }
        // Nothing reaches the runtime until the review is confirmed.
        pending = JSONObject().put("op", SponsorGate.sendOp(sponsorGate)).put("to", to).put("amount", amount.toString())
    }

    /** Reviews a test-dollar payment, sent privately (shielded) or publicly. */
    private fun reviewToken(deployment: TestDollar.Deployment, private: Boolean, to: String) {
        // A null from TestDollar.parseAmount stops the review with a notice.
        val units = TestDollar.parseAmount(amountInput)
        if (units == null) {
            notice = "Enter a positive amount, with up to six decimal places."
            return
        }
        // The address must fit the chosen side, private or public, on this network.
        if (!TestDollar.recipientFits(private, to, NETWORK)) {
            notice = "That address can't receive a ${if (private) "private" else "public"} ${TestDollar.SYMBOL} payment."
            return
        }
        // The command is only stored as pending; Review shows it and send posts it.
        pending = TestDollar.sendCommand(deployment, private, to, units)
    }

    private fun send(command: JSONObject) {
        // Without a bound port nothing happens, and pending stays.
        val target = port ?: return
        pending = null
        // sent is kept before posting, both for PaidAddressMemory on "done" and for the own-DUST
        // retry.
        sent = command
        sendStage = "submitted"
        // A failed post undoes the send state and says nothing was sent.
        if (!post(target, session, WebMessageCompat(command.toString()))) {
            sendStage = null
            notice = "The wallet runtime stopped. Nothing was sent."
        }
    }

    /** Hands the runtime the fee sponsors on offer for this account; nothing when there are none. */
    private fun postSponsorConfig() {
        val target = port ?: return
        // Port and session are captured before the IO work, so a config computed across a reload
        // is not posted to the new port.
        val mySession = session
        lifecycleScope.launch {
            val config = withContext(Dispatchers.IO) {
                // A null message means no sponsor is on offer, and nothing is posted.
                SponsorProxy.configMessage(SignalMessaging.myAccountId(), SponsorGate.sponsors(sponsorGate, SignalMessaging.sponsorHome()))
            } ?: return@launch
            post(target, mySession, WebMessageCompat(config.toString()))
        }
    }

    private fun pick(picked: PickedRecipient) {
        recipient = picked
        picks++
    }

    /** A private payment needs the test dollar's validated record and a synced wallet. */
    private fun mayPayPrivately(deployment: TestDollar.Deployment?): Boolean {
        // The record is the registry the app vouches for; its identity takes the symbol's ticker.
        val asset = deployment?.let { ShieldedAssetIdentity(it.network, it.tokenId, TestDollar.DECIMALS, TestDollar.SYMBOL.substringBefore('-').uppercase()) }
        // The deployment's asset is both the asset under review and the only allowed one, and the
        // check also needs runtime SYNCED. No deployment means no private payment.
        return asset != null && ShieldedPaymentPolicy.mayReview(asset, NETWORK.id, setOf(asset), runtime == Runtime.SYNCED)
    }

    /**
     * The tNIGHT balance comes from the unshielded balances; it is null until a balances message
     * arrives.
     */
    private fun nightUnits(): BigInteger? = TestDollar.nightOnly(balances?.optJSONObject("unshielded"))

    override fun copy(text: String) = copy("Address", text)

    override fun share(text: String) {
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
    }

    override fun scan() {
        scanRequests++
    }

    /**
     * A link parsed by MidnightSelectLinks keeps its chain, network and address and shows its
     * username with "@". Any other text is taken, trimmed, as an address on this network without
     * checking; addressOk does the check.
     */
    override fun parse(text: String): PickedRecipient =
        MidnightSelectLinks.parseRecipient(text).getOrNull()?.let { PickedRecipient(it.chain, it.network, it.address, it.username?.let { u -> "@$u" }) }
            ?: PickedRecipient("midnight", NETWORK.id, text.trim(), null)

    override fun addressOk(address: String): Boolean = NETWORK.unshieldedAddress.matches(address)

    /**
     * shown is not used. The command comes from QuickWallet.command and goes straight to send,
     * with no pending review.
     */
    override fun confirm(to: String, amount: BigInteger, shown: String) {
        notice = null
        send(QuickWallet.command(to, amount))
    }

    override fun ask(person: EasyPerson, amount: BigInteger) {
        lifecycleScope.launch { askEasyPerson(this@MidnightTestWalletActivity, person, amount) }
    }

    override fun findUsername() {
        usernameRequests++
    }

    override fun faucet() {
        // Opens the same faucet link as the full screen's button.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(NETWORK.faucet)))
    }

    override fun back() = finish()

    override fun backup() = openRecovery()

    override fun more() {
        // With section null, this switches from the simple wallet to the full screen.
        full = true
    }

    /** Clears a finished send's notice and asks the sponsor again. */
    override fun checkAgain() {
        // A stage still WORKING is kept, so an in-flight send stays visible.
        if (QuickWallet.result(sendStage, false) != QuickWallet.Result.WORKING) sendStage = null
        lifecycleScope.launch {
            val home = withContext(Dispatchers.IO) { SignalMessaging.sponsorHome() }
            sponsorGate = withContext(Dispatchers.IO) { home?.let { refreshSponsorState(it) } ?: SponsorGate.read(null) }
        }
    }

    private fun contactsWithWallet(): List<EasyPerson> =
        SignalMessaging.contactsWithWallet("midnight", NETWORK.id).map { contact ->
            EasyPerson(
                contact.accountId,
                contact.displayName ?: contact.username?.let { "@$it" } ?: "Contact",
                SignalMessaging.walletsOf(contact.accountId, "midnight", NETWORK.id).firstOrNull(),
            )
        }

    @Composable
    private fun Content() {
        IconButton(onClick = ::finish, content = backArrowIcon)
        Text("Midnight test wallet", style = MaterialTheme.typography.headlineSmall)
        Text(
            "${NETWORK.label} test network · test tokens have no value",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelLarge,
        )
        notice?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // Without a wallet only create and restore are offered. Returning here keeps the runtime
        // WebView off the screen.
        if (!hasWallet) {
            Text("There is no test wallet on this phone yet. Create one, or restore one from its 24 words or a backup file.")
            Button(::createWallet, Modifier.fillMaxWidth()) { Text("Create test wallet") }
            OutlinedButton(::openRecovery, Modifier.fillMaxWidth(), content = ComposableSingletonsMidnightTestWalletActivityKt.restoreBackedUpLambda)
            return
        }
        // The runtime WebView exists only while runtimeWanted holds; its factory hands it to
        // viewCreated.
        if (runtimeWanted()) {
            // The runtime page lives in a 1dp WebView: nothing of it shows, it only talks over the port.
            AndroidView(factory = { ctx -> WebView(ctx).also(::viewCreated) }, modifier = Modifier.size(1.dp))
        }
        if (section == null && !full) {
            val public = addresses?.optString("unshielded")?.takeIf { it.isNotBlank() }
            // Contacts are read once when this branch enters composition, not on every
            // recomposition.
            val people = remember { contactsWithWallet() }
            val view = QuickWallet.view(
                QuickWallet.Input(
                    publicSynced = runtime == Runtime.SYNCED,
                    night = nightUnits(),
                    sponsor = QuickWallet.sponsor(sponsorGate),
                    shieldedComplete = progress?.optJSONObject("shielded")?.optBoolean("complete") == true,
                    dustComplete = progress?.optJSONObject("dust")?.optBoolean("complete") == true,
                    privateFraction = syncFraction?.toDouble(),
                    stage = sendStage,
                    confirmed = false,
                ),
            )
            // The public address fills two slots and the people list two. The flag after backedUp
            // is true only with a bound port and a synced runtime.
            EasyWallet(
                EasyWalletState(
                    view, nightUnits(), public, public, people, people, backedUp, port != null && runtime == Runtime.SYNCED,
                    recipient, picks, easyAskMessage, notice,
                ),
                this,
            )
            // The picker stays in composition, so scan and username requests from the simple
            // wallet reach it.
            WalletRecipientPicker("midnight", NETWORK.id, true, scanRequests, usernameRequests, false, ::pick)
            return
        }
        RuntimeStatus()
        Addresses()
        RequestCard()
        KeeperCard()
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (backedUp) "Backed up" else "Not backed up yet", style = MaterialTheme.typography.titleMedium)
                Text("Your 24 words restore this wallet on any phone. Keep them offline.", style = MaterialTheme.typography.bodySmall)
                Button(::openRecovery, Modifier.fillMaxWidth(), content = backupButtonText)
            }
        }
        OutlinedButton(
            onClick = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(NETWORK.faucet))) },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsMidnightTestWalletActivityKt.faucetLambda,
        )
        receiving?.let { (asset, address) ->
            WalletReceiveDialog(asset = asset, address = address, onClose = { receiving = null })
        }
    }

    @Composable
    private fun RuntimeStatus() {
        // A bundle that does not match wins over any runtime state.
        val text = when {
            !WalletRuntimePage.bundleMatches(assets) -> "The wallet runtime for ${NETWORK.label} is not part of this build."
            runtime == Runtime.WAITING_FOR_TOR -> "Waiting for Tor before the wallet connects."
            runtime == Runtime.LOADING -> "Starting the wallet runtime…"
            // A percentage shows only strictly between 0 and 1, e.g. 0.427 becomes "Syncing ·
            // 42%". A value of 0, 1 or null shows "Syncing…".
            runtime == Runtime.SYNCING -> syncFraction?.takeIf { it > 0f && it < 1f }
                ?.let { "Syncing · ${(it * 100).toInt()}%" } ?: "Syncing…"
            // " · saved" appears once lastSaved has any value.
            runtime == Runtime.SYNCED -> "Synced" + (lastSaved?.let { " · saved" } ?: "")
            runtime == Runtime.UNAVAILABLE -> "The wallet runtime is unavailable, so balances and sending are off."
            else -> "Wallet runtime stopped."
        }
        val dust = balances?.let { DustBatteryMath.parseSpecks(it.optString("dust")) }
        // No DUST value means no reading and the placeholder footer. A missing capacity is passed
        // as null.
        val reading = dust?.let { DustBatteryMath.reading(it, DustBatteryMath.parseSpecks(balances?.optString("dustCapacity")), null, dustRate.measured()) }
        val footer: @Composable () -> Unit = if (reading == null) walletLookPlaceholder else { { DustBattery(reading) } }
        WalletBalanceCard(nightUnits()?.let(CardanoAmounts::display), syncFraction, runtime == Runtime.SYNCED, text, footer = footer)
        runtimeNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }

    @Composable
    private fun Addresses() {
        val known = addresses ?: run {
            Text("Addresses appear once the wallet runtime has started.", style = MaterialTheme.typography.bodySmall)
            return
        }
        // Shown in this order. A blank address is skipped, and the DUST address gets no QR button.
        listOf("unshielded" to "Public address", "shielded" to "Private address", "dust" to "DUST address").forEach { (key, label) ->
            val value = known.optString(key).takeIf { it.isNotBlank() } ?: return@forEach
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(label, style = MaterialTheme.typography.labelLarge)
                    Text(value, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { copy(label, value) }, content = ComposableSingletonsMidnightTestWalletActivityKt.copyTextButtonLambda)
                    // Both the public and the private address open the QR dialog labelled tNIGHT.
                    if (key != "dust") TextButton(onClick = { receiving = "tNIGHT" to value }) { Text("Show QR code") }
                }
            }
        }
    }

    @Composable
    private fun RequestCard() {
        when (section) {
            WalletHome.Section.PAY -> Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Send tNIGHT", style = MaterialTheme.typography.titleMedium)
                    // An empty or unknown tipState shows nothing here.
                    when (tipState.value) {
                        "looking" -> Text("Looking up the recipient…")
                        "missing" -> Text("That username isn't one of your contacts.")
                        "unshared", "asked" -> {
                            Text(
                                if (tipState.value == "asked") "You asked them for a wallet address; it appears here once they share it."
                                else "They haven't shared a ${NETWORK.label} wallet with you.",
                            )
                            val peer = tipAccount.value
                            // The ask button appears only before asking, and only with a known
                            // account.
                            if (tipState.value == "unshared" && peer != null) {
                                OutlinedButton(
                                    onClick = { lifecycleScope.launch { sendTipRequestNote(this@MidnightTestWalletActivity, peer, tipState, tipNote) } },
                                    content = askChatOutlinedButtonText,
                                )
                            }
                            tipNote.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        }
                    }
                    // The picker is disabled while a send is in progress.
                    WalletRecipientPicker("midnight", NETWORK.id, enabled = sendStage == null, openScanner = scanRequests, onPicked = ::pick)
                    AddressField()
                    val to = recipient
                    to?.let { RecipientSummary(it.chain, it.network, it.address, it.who) }
                    // An address that fits a private test-dollar payment turns the form into
                    // PrivateForm. Anything else, or no recipient, keeps the tNIGHT form.
                    if (to != null && TestDollar.recipientFits(true, to.address, NETWORK)) {
                        PrivateForm(to.address)
                    } else {
                        // Input is cut to 24 characters; parsing happens only in review.
                        OutlinedTextField(
                            value = amountInput,
                            onValueChange = { amountInput = it.take(24) },
                            label = ComposableSingletonsMidnightTestWalletActivityKt.amountTnightLambda,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Fees come from Loft or from the wallet's own DUST; with neither there is nothing to review.
                        val ownDust = balances?.let { DustBatteryMath.parseSpecks(it.optString("dust")) } ?: BigInteger.ZERO
                        // An unknown DUST balance counts as zero, and the sponsor gate decides
                        // whether a fee can be paid at all.
                        if (SponsorGate.canReview(sponsorGate, ownDust)) {
                            // Review needs a synced runtime, a bound port, a recipient, no send in
                            // progress and no review already open.
                            val ready = runtime == Runtime.SYNCED && port != null && to != null && sendStage == null && pending == null
                            Button(::review, Modifier.fillMaxWidth(), enabled = ready, content = ComposableSingletonsMidnightTestWalletActivityKt.reviewPaymentButtonLambda)
                        } else {
                            Button({}, Modifier.fillMaxWidth(), enabled = false, content = ComposableSingletonsMidnightTestWalletActivityKt.payTurnOnFeesOnceButtonLambda)
                        }
                    }
                    if (runtime != Runtime.SYNCED) Text("Sending needs the synced wallet runtime.", style = MaterialTheme.typography.bodySmall)
                    // Review shows under the form while pending holds a command.
                    pending?.let { Review(it) }
                    SendResult()
                }
            }
            WalletHome.Section.RECEIVE -> Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Receive tNIGHT", style = MaterialTheme.typography.titleMedium)
                    Text("Share your public address, or ask a contact who shared a wallet to pay you.", style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(!privateChosen, { privateChosen = false }, ComposableSingletonsMidnightTestWalletActivityKt.receivePublicChipLambda)
                        FilterChip(privateChosen, { privateChosen = true }, ComposableSingletonsMidnightTestWalletActivityKt.receivePrivateChipLambda)
                    }
                    OwnAddress("tNIGHT")
                    TextButton(onClick = { askPeople = contactsWithWallet() }) { Text("Ask a contact to pay") }
                    // The typed amount is parsed when the button is tapped and may be null.
                    askPeople.forEach { person ->
                        OutlinedButton(
                            onClick = { lifecycleScope.launch { askEasyPerson(this@MidnightTestWalletActivity, person, CardanoAmounts.parse(amountInput.trim())) } },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(person.name) }
                    }
                    easyAskMessage?.let { Text(it) }
                }
            }
            // Both test-dollar sections share one card; send picks its mode.
            WalletHome.Section.TEST_DOLLAR_SEND, WalletHome.Section.TEST_DOLLAR_RECEIVE -> TestDollarCard(section == WalletHome.Section.TEST_DOLLAR_SEND)
            // Reached in the full screen when no section is chosen.
            null -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ section = WalletHome.Section.PAY }, Modifier.fillMaxWidth()) { Text("Send") }
                OutlinedButton({ section = WalletHome.Section.RECEIVE }, Modifier.fillMaxWidth()) { Text("Receive") }
            }
        }
    }

    /** A recipient's address typed or pasted; a public or private address of this network is taken. */
    @Composable
    private fun AddressField() {
        OutlinedTextField(
            value = addressInput,
            onValueChange = { typed ->
                addressInput = typed.trim().take(300)
                if (NETWORK.unshieldedAddress.matches(addressInput) || TestDollar.recipientFits(true, addressInput, NETWORK)) {
                    // Every keystroke that leaves a valid public or private address picks it
                    // again, raising picks each time.
                    pick(PickedRecipient("midnight", NETWORK.id, addressInput, null))
                }
            },
            label = ComposableSingletonsMidnightTestWalletActivityKt.recipientAddressLambda,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    /** The wallet's own public or private address (as the chips choose), with its QR code. */
    @Composable
    private fun OwnAddress(asset: String) {
        // The chips choose shielded or unshielded; with no such address, only a hint is shown.
        val value = addresses?.optString(if (privateChosen) "shielded" else "unshielded")?.takeIf { it.isNotBlank() }
            ?: return Text("Addresses appear once the wallet runtime has started.", style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = { receiving = asset to value }) { Text("Show QR code") }
    }

    /** A payment to a private (shielded) address: the test dollar, sent shielded. */
    @Composable
    private fun PrivateForm(to: String) {
        val deployment = TestDollar.deployment(this)
        Row(content = ComposableSingletonsMidnightTestWalletActivityKt.privateTitleLambda)
        OutlinedTextField(to, {}, Modifier.fillMaxWidth(), readOnly = true, label = ComposableSingletonsMidnightTestWalletActivityKt.privateToLabelLambda)
        OutlinedTextField(
            value = amountInput,
            onValueChange = { amountInput = it.take(24) },
            label = ComposableSingletonsMidnightTestWalletActivityKt.amountUnitsLambda,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The form still shows, but its button stays disabled because mayPayPrivately needs a
        // deployment.
        if (deployment == null) Text("The test dollar is not deployed on ${NETWORK.label} yet.", style = MaterialTheme.typography.bodySmall)
        Button(
            { deployment?.let { reviewToken(it, true, to) } },
            Modifier.fillMaxWidth(),
            enabled = mayPayPrivately(deployment) && port != null && sendStage == null && pending == null,
            content = ComposableSingletonsMidnightTestWalletActivityKt.privateReviewButtonLambda,
        )
        TextButton({ section = null }, content = ComposableSingletonsMidnightTestWalletActivityKt.privateCancelTextButtonLambda)
    }

    /** Sending or receiving the test dollar, publicly or privately. */
    @Composable
    private fun TestDollarCard(send: Boolean) {
        // Without a deployment the card is not shown at all.
        val deployment = TestDollar.deployment(this) ?: return
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${if (send) "Send" else "Receive"} ${TestDollar.SYMBOL}", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(privateChosen, { privateChosen = true }, ComposableSingletonsMidnightTestWalletActivityKt.tusdPrivateChipLambda)
                    FilterChip(!privateChosen, { privateChosen = false }, ComposableSingletonsMidnightTestWalletActivityKt.tusdPublicChipLambda)
                }
                // The split line shows only when the holdings report a total; a missing side shows
                // "—".
                val held = TestDollar.holdings(deployment.tokenId, balances?.optJSONObject("shielded"), balances?.optJSONObject("unshielded"))
                held.total?.let {
                    Text(
                        "Private ${held.privateUnits?.let(TestDollar::format) ?: "—"} · Public ${held.publicUnits?.let(TestDollar::format) ?: "—"}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (send) {
                    WalletRecipientPicker("midnight", NETWORK.id, enabled = sendStage == null, openScanner = scanRequests, onPicked = ::pick)
                    AddressField()
                    recipient?.let { RecipientSummary(it.chain, it.network, it.address, it.who) }
                    OutlinedTextField(
                        value = amountInput,
                        onValueChange = { amountInput = it.take(24) },
                        label = ComposableSingletonsMidnightTestWalletActivityKt.tusdAmountLambda,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Private needs mayPayPrivately; public needs only a synced runtime.
                    val allowed = if (privateChosen) mayPayPrivately(deployment) else runtime == Runtime.SYNCED
                    Button(
                        { recipient?.let { reviewToken(deployment, privateChosen, it.address) } },
                        Modifier.fillMaxWidth(),
                        enabled = allowed && port != null && recipient != null && sendStage == null && pending == null,
                        content = ComposableSingletonsMidnightTestWalletActivityKt.tusdReviewPaymentButtonLambda,
                    )
                    pending?.let { Review(it) }
                    SendResult()
                } else {
                    OwnAddress(TestDollar.SYMBOL)
                }
                TextButton({ section = null }, content = ComposableSingletonsMidnightTestWalletActivityKt.tusdCancelTextButtonLambda)
            }
        }
    }

    /** The payment as it will be sent, with its fee, before anything reaches the runtime. */
    @Composable
    private fun Review(command: JSONObject) {
        // amount and to must be present. tNIGHT is assumed when the command has no "token" key.
        val units = BigInteger(command.getString("amount"))
        val to = command.getString("to")
        val tnight = !command.has("token")
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${CardanoAmounts.display(units)} ${if (tnight) "tNIGHT" else TestDollar.SYMBOL}", style = MaterialTheme.typography.titleMedium)
                Text("To: $to", style = MaterialTheme.typography.bodySmall)
                Text(
                    when (SponsorGate.reviewFee(command.optString("op"))) {
                        SponsorGate.Receipt.OWN_DUST -> "Fee: paid from your own DUST"
                        else -> "Fee: covered by your Loft"
                    },
                )
                // The plain-words explanation is given only for tNIGHT, with the chat's requested
                // address when the payment came from a chat.
                if (tnight) PaymentExplainCard(units, to, recipient?.who, chatRequested, null)
                Button({ send(command) }, Modifier.fillMaxWidth(), enabled = port != null, content = sendButtonText)
                // Cancel drops the pending command; nothing was posted.
                TextButton({ pending = null }, content = ComposableSingletonsMidnightTestWalletActivityKt.payCancelTextButtonLambda)
            }
        }
    }

    /** Where the last payment stands; a sponsored one Loft couldn't pay can be paid from your own DUST. */
    @Composable
    private fun SendResult() {
        // Nothing shows until a send has a stage.
        val stage = sendStage ?: return
        val result = QuickWallet.result(stage, false)
        Text(
            when (result) {
                QuickWallet.Result.SENT, QuickWallet.Result.CONFIRMED -> "Sent."
                QuickWallet.Result.LOFT_COULD_NOT_PAY -> "Loft couldn't pay the fee; nothing was sent."
                QuickWallet.Result.UNCERTAIN -> "Not sure it went through. Check before sending again."
                QuickWallet.Result.FAILED -> "The payment failed. Nothing was sent."
                else -> "Sending…"
            },
        )
        if (result == QuickWallet.Result.LOFT_COULD_NOT_PAY) {
            // The retry button appears only when SponsorGate.ownFeeRetry builds a command from the
            // last sent one.
            SponsorGate.ownFeeRetry(sent)?.let { retry ->
                OutlinedButton({ send(retry) }, Modifier.fillMaxWidth(), content = ComposableSingletonsMidnightTestWalletActivityKt.feePayOwnOutlinedButtonLambda)
            }
        }
    }

    @Composable
    private fun KeeperCard() {
        val dust = addresses?.optString("dust")?.takeIf { it.isNotBlank() }
        // There is no card unless SponsorGate.keeperCard returns one for these fees and this DUST
        // address.
        val card = SponsorGate.keeperCard(keeperFees, dust) ?: return
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Loft keeper · ${card.countedHours} of ${card.capHours} hours", style = MaterialTheme.typography.titleMedium)
                // The save button needs both the card's offer and a known DUST address.
                if (card.offerWalletAddress && dust != null) {
                    Button(
                        onClick = { lifecycleScope.launch { saveKeeperDust(this@MidnightTestWalletActivity, dust) } },
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletonsMidnightTestWalletActivityKt.keeperUseWalletLambda,
                    )
                }
                // Null shows nothing; true or false reports the last save.
                keeperSaved?.let { Text(if (it) "DUST address saved for your Loft." else "The DUST address could not be saved.") }
            }
        }
    }
}
