/*
 * Runs the wallet catch-up in a hidden WebView and shows its status in Compose. install builds the
 * controller with a per-network pending flag in shared preferences and must run before anything
 * reads controller. The controller drives WebEngine through canStart, start and stop. start raises
 * viewWanted, and WalletCatchUpHost reacts by creating a 1 dp WebView and passing it back through
 * viewCreated and viewGone. The engine loads the runtime page, opens a message channel in bind and
 * handles the page's JSON ops in onRuntime, while WalletCatchUpLine renders the controller's
 * status.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebMessagePortCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.privacy.TorController
import com.renvotro.midnightmessenger.ui.CherAmi
import java.math.BigInteger
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * App-level owner of the background wallet catch-up. A [WalletCatchUpController]
 * decides when catch-up runs; the [WebEngine] drives the wallet runtime page in
 * a WebView and talks to it over a web message channel.
 */
object WalletCatchUp {
    private const val TAG = "MidnightTestWallet"
    /**
     * Added to the watchdog delay, so the host's wait before creating the WebView does not count
     * against the runtime's readiness time.
     */
    const val START_DELAY_MS = 2_500L
    /** How long to wait for the runtime to report progress before giving up. */
    private const val READY_TIMEOUT_MS = 90_000L
    private const val PREFS = "wallet_catch_up_v1"

    /**
     * Set only by install; while it is null, canStart returns false and start leaves store null.
     */
    private var app: Context? = null
    private var controllerOrNull: WalletCatchUpController? = null
    /**
     * Main.immediate keeps session checks and state changes on the main thread, and SupervisorJob
     * stops one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val engine = WebEngine()

    /**
     * Compose state, so WalletCatchUpHost recomposes whenever start or stop flips it.
     */
    private var viewWanted by mutableStateOf(false)

    /**
     * Throws until install has run, so install must come before WalletCatchUpHost or
     * WalletCatchUpLine reads it.
     */
    val controller: WalletCatchUpController
        get() = controllerOrNull ?: throw IllegalStateException("WalletCatchUp.install not called")

    fun install(context: Context) {
        // Later calls are ignored, even with a different context.
        if (controllerOrNull != null) return
        val appContext = context.applicationContext
        app = appContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The key includes the network id, so each network keeps its own flag, and a key that has
        // never been written reads as true.
        val pendingKey = "pending-${MidnightNetworkConfig.ACTIVE.id}"
        controllerOrNull = WalletCatchUpController(
            engine,
            object : WalletCatchUpController.PendingFlag {
                override fun get(): Boolean = prefs.getBoolean(pendingKey, true)
                override fun set(value: Boolean) {
                    prefs.edit().putBoolean(pendingKey, value).apply()
                }
            },
        )
        // Tor state is one of the start conditions; re-check on every change.
        scope.launch {
            // Runs for the scope's whole life, and every Tor status emission makes the controller
            // re-check its start conditions.
            TorController.status.collect { controllerOrNull?.conditionsChanged() }
        }
    }

    /**
     * This and the following forwarders do nothing before install.
     */
    fun claim(owner: Any) {
        controllerOrNull?.claim(owner)
    }

    fun release(owner: Any) {
        controllerOrNull?.release(owner)
    }

    fun walletProgress(synced: Boolean) {
        controllerOrNull?.walletProgress(synced)
    }

    /**
     * New wallet material makes the current runtime progress obsolete. Clear it,
     * then let the controller decide whether catch-up may restart.
     */
    fun walletChanged() {
        // Progress is cleared first, so the controller re-checks its conditions with the stale
        // progress already gone.
        controllerOrNull?.walletProgress(false)
        controllerOrNull?.conditionsChanged()
    }

    /** Catch-up is only available when the bundled runtime page matches. */
    fun available(context: Context): Boolean =
        WalletRuntimePage.bundleMatches(context.assets)

    internal fun viewCreated(view: WebView) {
        engine.viewCreated(view)
    }

    internal fun viewGone(view: WebView) {
        engine.viewGone(view)
    }

    internal val wantsView: Boolean
        get() = viewWanted

    /**
     * Bridges the controller to the WebView: session is incremented on every start and stop, and
     * callbacks or coroutines that captured an older value stop acting.
     */
    private class WebEngine : WalletCatchUpController.Engine {
        private var view: WebView? = null
        private var port: WebMessagePortCompat? = null
        private val handler = Handler(Looper.getMainLooper())
        private var store: MidnightTestWalletStore? = null
        private var session = 0
        /**
         * Armed by start and disarmed by the first progress op or by stop; if it fires, the
         * controller is told the engine failed.
         */
        private val watchdog = Runnable {
            Log.i(TAG, "catch-up: runtime not ready in time")
            controllerOrNull?.engineFailed()
        }

        /**
         * All six checks must pass. The last two cover the message channel and the byte-array
         * message that carries the seed.
         */
        override fun canStart(): Boolean {
            val context = app ?: return false
            return WalletRuntimePage.bundleMatches(context.assets) &&
                MidnightTestWalletStore(context).exists() &&
                !TorController.isEnabled(context) &&
                !MidnightTestWalletActivity.webTrafficOverridden &&
                WebViewFeature.isFeatureSupported(WebViewFeature.CREATE_WEB_MESSAGE_CHANNEL) &&
                WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER)
        }

        /**
         * If a WebView already exists it loads now. Otherwise viewCreated loads the page once the
         * host creates one.
         */
        override fun start() {
            session++
            store = app?.let { MidnightTestWalletStore(it) }
            Log.i(TAG, "catch-up: starting")
            handler.removeCallbacks(watchdog)
            // For example, 90_000 + 2_500 gives a 92_500 ms wait for the first progress.
            handler.postDelayed(watchdog, READY_TIMEOUT_MS + START_DELAY_MS)
            viewWanted = true
            view?.let { load(it) }
        }

        /**
         * Lowering viewWanted makes the host drop its WebView, which ends in viewGone. Until then
         * the view stays set, showing a blank page.
         */
        override fun stop() {
            session++
            handler.removeCallbacks(watchdog)
            port?.close()
            port = null
            view?.loadUrl("about:blank")
            viewWanted = false
            Log.i(TAG, "catch-up: stopped")
        }

        fun viewCreated(webView: WebView) {
            view = webView
            // bind is passed to configure as the callback that receives the WebView.
            WalletRuntimePage.configure(webView, webView.context.assets) { bind(it) }
            // This covers a start that ran before any WebView existed.
            if (controllerOrNull?.isRunning == true) load(webView)
        }

        fun viewGone(webView: WebView) {
            // A disposal for a view that has since been replaced does nothing, so the current view
            // is never destroyed by mistake.
            if (view !== webView) return
            port?.close()
            port = null
            view = null
            webView.destroy()
        }

        private fun load(webView: WebView) {
            // Clearing the port first is needed because bind returns early while a port is set.
            port?.close()
            port = null
            webView.loadUrl("https://midnight-wallet.invalid/wallet.html")
        }

        private fun bind(webView: WebView) {
            // Only one channel per load, only for the current view, and only while the controller
            // is running.
            if (port != null || webView !== view) return
            val controller = controllerOrNull ?: return
            if (!controller.isRunning) return
            val channel = WebViewCompat.createWebMessageChannel(webView)
            val local = channel[0]
            val remote = channel[1]
            port = local
            // Captured so the callback ignores messages once stop or a new start has changed the
            // session.
            val mySession = session
            local.setWebMessageCallback(object : WebMessagePortCompat.WebMessageCallbackCompat() {
                override fun onMessage(sender: WebMessagePortCompat, message: WebMessageCompat?) {
                    // Ignore replaced ports and stale sessions. WebView hands each message a new
                    // wrapper of the port, so the bound port is checked, not the sender's identity.
                    if (port !== local || mySession != session || message == null) return
                    if (message.type != WebMessageCompat.TYPE_STRING) return
                    val text = message.data ?: return
                    // Invalid JSON and missing required fields throw inside onRuntime and end up
                    // here as a logged rejection.
                    runCatching { onRuntime(JSONObject(text), local, mySession) }
                        .onFailure {
                            Log.w(TAG, "catch-up: runtime message rejected")
                        }
                }
            })
            // The remote end is handed to the page inside this message. The target origin
            // restricts delivery to the runtime page's origin.
            WebViewCompat.postWebMessage(
                webView,
                WebMessageCompat("midnight-wallet-v1", arrayOf(remote)),
                Uri.parse("https://midnight-wallet.invalid"),
            )
        }

        private fun live(target: WebMessagePortCompat, mySession: Int): Boolean =
            port === target && session == mySession

        /**
         * Returns false if the port or session is stale or postMessage throws. The ready handler
         * uses this to decide whether to send the seed.
         */
        private fun post(target: WebMessagePortCompat, mySession: Int, message: WebMessageCompat): Boolean =
            live(target, mySession) && runCatching { target.postMessage(message) }.isSuccess

        /**
         * Needs the store set by start. A missing op reads as an empty string, and like any
         * unknown op it is ignored.
         */
        private fun onRuntime(message: JSONObject, sender: WebMessagePortCompat, mySession: Int) {
            val wallet = store ?: return
            when (message.optString("op")) {
                "ready" -> scope.launch {
                    // Storage is read on IO. The session may change during these suspensions,
                    // which is why each post checks live again.
                    val (checkpoint, seed) = withContext(Dispatchers.IO) { wallet.checkpoint() to wallet.seed() }
                    val createdAt = withContext(Dispatchers.IO) { wallet.createdAt() }
                    try {
                        if (post(
                                sender,
                                mySession,
                                WebMessageCompat(
                                    JSONObject()
                                        .put("resume", checkpoint ?: JSONObject.NULL)
                                        .put("createdAt", createdAt ?: JSONObject.NULL)
                                        .toString(),
                                ),
                            )
                        ) {
                            // The seed goes out as a separate byte-array message, and only after
                            // the resume message was posted.
                            post(sender, mySession, WebMessageCompat(seed))
                        }
                    } finally {
                        // Runs whether or not anything was posted, so the local seed bytes are
                        // zeroed on every path.
                        seed.fill(0)
                    }
                }
                "progress" -> {
                    // The first progress proves the runtime is ready, so the watchdog is
                    // cancelled.
                    handler.removeCallbacks(watchdog)
                    // A missing synced field reads as false, and the fraction may be null when
                    // neither cursor is present.
                    controllerOrNull?.engineProgress(message.optBoolean("synced"), fraction(message))
                }
                "checkpoint" -> {
                    // getString throws if state is missing, so the message is rejected before
                    // anything is saved.
                    val state = message.getString("state")
                    scope.launch {
                        // This session check runs on the main thread, where start and stop change
                        // the session, so a checkpoint from a stopped run is skipped.
                        if (session == mySession) withContext(Dispatchers.IO) { wallet.saveCheckpoint(state) }
                    }
                }
                "addresses" -> {
                    // All three fields are required. A missing one throws before the save is
                    // launched.
                    val addresses = JSONObject()
                        .put("shielded", message.getString("shielded"))
                        .put("unshielded", message.getString("unshielded"))
                        .put("dust", message.getString("dust"))
                    scope.launch(Dispatchers.IO) { wallet.saveAddresses(addresses.toString()) }
                }
                "notice" -> {
                    // The runtime discarded its checkpoint; drop the stored one too.
                    if (message.optString("message") == "checkpoint discarded") {
                        // Only this exact notice text triggers the discard. Other notices are
                        // ignored.
                        scope.launch(Dispatchers.IO) { wallet.discardCheckpoint() }
                    }
                }
                "error" -> {
                    Log.w(TAG, "catch-up: runtime stopped")
                    // The page reported a failure, so the controller is told the engine failed.
                    controllerOrNull?.engineFailed()
                }
            }
        }
    }

    /** Sync fraction over the runtime's shielded and dust cursors (also the test-wallet screen's ring). */
    internal fun fraction(message: JSONObject): Float? {
        // A missing cursor adds no reader, and an absent or non-numeric index becomes zero. For
        // example, shielded with appliedIndex "50" and highestRelevantWalletIndex "100", and no
        // dust object, gives one reader (50, 100, false).
        val readers = listOf("shielded", "dust").mapNotNull { name ->
            val cursor = message.optJSONObject(name) ?: return@mapNotNull null
            WalletSyncReader(
                cursor.optString("appliedIndex").toBigIntegerOrNull() ?: BigInteger.ZERO,
                cursor
                    .optString("highestRelevantWalletIndex")
                    .toBigIntegerOrNull() ?: BigInteger.ZERO,
                cursor.optBoolean("complete"),
            )
        }
        return NightDustMath.syncFraction(readers)
    }
}

/**
 * Ties the controller to this host's lifecycle and, while the engine wants a view, hosts the
 * hidden WebView.
 */
@Composable
fun WalletCatchUpHost() {
    val context = LocalContext.current
    // Availability is checked once and remembered.
    val available = remember { WalletCatchUp.available(context) }
    // Returning early means the controller is never read and no observer is added when the bundle
    // does not match.
    if (!available) return
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The controller only runs while the host is resumed.
    DisposableEffect(lifecycle) {
        val controller = WalletCatchUp.controller
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> controller.resumed(true)
                Lifecycle.Event.ON_PAUSE -> controller.resumed(false)
                else -> Unit
            }
        }
        // attach comes before addObserver, and adding an observer to a lifecycle that is already
        // resumed delivers ON_RESUME, so resumed(true) follows attach.
        controller.attach()
        lifecycle.addObserver(observer)
        object : DisposableEffectResult {
            override fun dispose() {
                lifecycle.removeObserver(observer)
                // The controller is marked paused before detach, even if no ON_PAUSE arrived
                // before disposal.
                controller.resumed(false)
                controller.detach()
            }
        }
    }
    // When wantsView turns false, this branch leaves composition, and its dispose calls viewGone.
    if (WalletCatchUp.wantsView) {
        // The hidden WebView is only created after a 2500 ms delay.
        val showing = remember { mutableStateOf(false) }
        // Keyed on Unit inside the branch, so the delay restarts each time the branch re-enters.
        LaunchedEffect(Unit) {
            delay(2500)
            showing.value = true
        }
        if (showing.value) {
            // Keeps the instance the factory created so dispose can hand that exact view to
            // viewGone.
            val webView = remember { mutableStateOf<WebView?>(null) }
            AndroidView(
                factory = { ctx -> WebView(ctx).also { webView.value = it; WalletCatchUp.viewCreated(it) } },
                modifier = Modifier.size(1.dp),
            )
            // viewGone destroys the WebView only if it is still the engine's current view.
            DisposableEffect(Unit) {
                object : DisposableEffectResult {
                    override fun dispose() { webView.value?.let { WalletCatchUp.viewGone(it) } }
                }
            }
        }
    }
}

/**
 * Shows a status line only while catch-up is running or the wallet is up to date.
 */
@Composable
fun WalletCatchUpLine() {
    val context = LocalContext.current
    if (remember { !WalletCatchUp.available(context) }) return
    // collectAsState recomposes this line on every status change.
    val state = WalletCatchUp.controller.status.collectAsState().value
    if (!state.upToDate && !state.running) return
    val fraction = state.fraction
    val text = when {
        state.upToDate -> stringResource(R.string.wal_sync_up_to_date)
        // A percentage is shown only strictly between 0 and 1: for example 0.42 formats as 42% for
        // the current locale, while null, 0 or 1 fall back to the plain syncing text.
        fraction != null && fraction > 0f && fraction < 1f -> stringResource(
            R.string.wal_balance_syncing_pct,
            NumberFormat.getPercentInstance(LocalConfiguration.current.locales[0]).format(fraction),
        )
        else -> stringResource(R.string.wal_balance_syncing)
    }
    Text(
        text,
        color = CherAmi.colors.brass,
        style = MaterialTheme.typography.labelLarge,
    )
}
