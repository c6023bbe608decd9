package com.renvotro.midnightmessenger.mesh

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signal.SignalState
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshEnvelope
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshEvent
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshNode
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshNodeOutput
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The offline relay: decides which radios carry messages. Internet up,
 * radios down. Internet gone, nearby phones carry messages over
 * Bluetooth, Wi-Fi LAN or Wi-Fi Direct.
 */
object OfflineMesh {
    private const val PREFS = "offline_mesh"
    private const val ENABLED = "enabled"
    // Off by default. Protest mode caps message lifetime at 12 h (24 h with
    // the long-expiry option) and keeps the relay running in the background.
    // Quiet carrier is handed to every transport when it starts.
    private const val PROTEST = "protest"
    private const val PROTEST_LONG = "protest_long_expiry"
    private const val QUIET = "quiet_carrier"

    private val mutableStatus = MutableStateFlow(MeshStatus())
    val status: StateFlow<MeshStatus> = mutableStatus

    /** User switch, off by default. On, the phone relays messages
     * for nearby phones. */
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ENABLED, false)

    fun setEnabled(context: Context, on: Boolean) {
        // The first apply is Kotlin's scope function on the editor and the second is
        // Editor.apply(), so the switch and the protest reset are saved in one write.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENABLED, on).apply {
            if (!on) putBoolean(PROTEST, false) // switching off also ends protest mode
        }.apply()
        evaluate()
    }

    // --- Disaster hardenings (all off by default) ---

    fun isProtest(context: Context): Boolean =
        isEnabled(context) &&
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PROTEST, false)

    fun setProtest(context: Context, on: Boolean) {
        // Despite its name, this holds the protest state before the write. The relay is rebuilt
        // only when the effective mode flips, which can't happen while the mesh is off because the
        // stored value is ANDed with isEnabled.
        val changed = isProtest(context)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(PROTEST, on && isEnabled(context)).apply()
        // Switching it won't change which radios are up, but it DOES change
        // MeshNode.Limits — so a running relay must be rebuilt, not evaluate()d,
        // else apply() sees the node still alive and keeps its stale limits.
        if (changed != isProtest(context) && ::app.isInitialized) {
            // Posted so shutdown and rebuild run on the relay thread, in order with tick() and
            // apply().
            handler.post {
                shutdown(if (on) "Protest mode on" else "Protest mode off")
                apply()
            }
        } else {
            evaluate()
        }
    }

    fun protestLongExpiry(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PROTEST_LONG, false)

    fun setProtestLongExpiry(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PROTEST_LONG, on).apply()
    }

    /** The lifetime ceiling in force: null unless protest mode is on. */
    fun lifetimeCapMs(context: Context): Long? {
        if (!isProtest(context)) return null
        // 24 h is 86,400,000 ms and 12 h is 43,200,000 ms.
        return if (protestLongExpiry(context)) 24 * 60 * 60_000L else 12 * 60 * 60_000L
    }

    fun isQuiet(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(QUIET, false)

    fun setQuiet(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(QUIET, on).apply()
        // Every transport takes the quiet flag when it starts, so a running
        // relay is torn down and rebuilt with the new setting.
        if (::app.isInitialized) handler.post {
            shutdown(if (on) "Quiet carrier on" else "Quiet carrier off")
            apply()
        }
    }

    /** Panic wipe: also turn the mesh off and drop protest, then clear the
     * mesh data in SignalMessaging. Returns the total count erased. */
    suspend fun panicWipe(context: Context): Int {
        // Protest is cleared here; emergencyClear then turns ENABLED off. The returned total is
        // the mesh store count plus the meshPanicClear count.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PROTEST, false).apply()
        val meshErased = emergencyClear(context)
        return meshErased + SignalMessaging.meshPanicClear(context)
    }

    /**
     * Emergency clear: switch the relay OFF so reopening the app does not
     * start carrying again, tear the radios down on the relay thread, drop
     * the relay's in-memory state and the Lab log, then clear the mesh store.
     * Returns the count from SignalMessaging.meshEmergencyClear.
     */
    suspend fun emergencyClear(context: Context): Int {
        // Disable first so a crash/kill mid-teardown still leaves it off.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENABLED, false).apply()
        if (::app.isInitialized) {
            // Awaiting the relay-thread teardown means the in-memory state is gone before the
            // store below is cleared.
            val done = CompletableDeferred<Unit>()
            handler.post { // same serialise-with-the-loop discipline as shutdown()
                shutdown("Emergency clear")
                MeshBackground.sync(app, false) // the relay is off, so no background keep-alive
                blobChunks.clear()
                receivedBlobs.clear()
                ownBySentAt.clear()
                // The published status shows the relay off with no waiting reason.
                mutableStatus.value = MeshStatus(enabled = false, internet = internet, note = "")
                done.complete(Unit)
            }
            done.await()
        }
        MeshLab.clear() // the diagnostics log of what we relayed
        return SignalMessaging.meshEmergencyClear(context)
    }

    fun explained(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("explained", false)

    fun markExplained(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("explained", true).apply()
    }

    /**
     * From API 31, Bluetooth scan, advertise and connect have their own grants. Before that, BLE
     * scanning needs fine location.
     */
    fun bluetoothPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= 31) arrayOf(
        android.Manifest.permission.BLUETOOTH_SCAN,
        android.Manifest.permission.BLUETOOTH_ADVERTISE,
        android.Manifest.permission.BLUETOOTH_CONNECT,
    ) else arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)

    /** The full grant set to ask for (BLE + Wi-Fi Direct). */
    fun permissions(): Array<String> = (bluetoothPermissions().toList() +
        if (Build.VERSION.SDK_INT >= 29) WifiDirectMeshTransport.permissions().toList() else emptyList())
        .distinct().toTypedArray()

    /**
     * This checks the full set, so Wi-Fi Direct grants count on API 29 and up. distinct() drops
     * grants that both legs ask for.
     */
    fun hasPermissions(context: Context): Boolean =
        permissions().all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** True when only the permissions the Bluetooth leg needs are granted;
     * `hasPermissions` checks the full set. */
    fun hasBluetoothPermissions(context: Context): Boolean =
        bluetoothPermissions().all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    @Volatile
    private var internet = true

    /** Is the Wi-Fi RADIO on at all? Wi-Fi Direct needs it. Different from
     * onWifi(), which needs a joined network. */
    private fun wifiRadioOn(context: Context): Boolean = runCatching {
        context.applicationContext.getSystemService(WifiManager::class.java)?.isWifiEnabled ?: false
    }.getOrDefault(false)

    fun install(application: Application) {
        app = application
        application.registerActivityLifecycleCallbacks(InstallActivityCallbacks())
        // The internet is the thing that turns us off, so watch it.
        // Anything without INTERNET+VALIDATED (a captive Wi-Fi, an
        // airplane phone that still has Wi-Fi) counts as out.
        val cm = application.getSystemService(ConnectivityManager::class.java)
        // This is the starting value only; the callback below keeps it current, and apply() reads
        // it on the relay thread, hence @Volatile.
        internet = hasInternet(cm, cm?.activeNetwork)
        runCatching {
            cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    evaluate()
                }
                // Losing the default network counts as no internet until new capabilities arrive.
                override fun onLost(network: Network) { internet = false; evaluate() }
            })
        }
        scope.launch { installLoop() }
    }

    private fun hasInternet(cm: ConnectivityManager?, network: Network?): Boolean {
        // No active network, or no capabilities for it, counts as offline.
        val caps = network?.let { cm?.getNetworkCapabilities(it) } ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** Is any network on Wi-Fi? The LAN leg runs only then. */
    private fun onWifi(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Every network is checked, not just the default, so a joined Wi-Fi without internet still
        // enables the LAN leg. A null ConnectivityManager gives false.
        cm?.allNetworks?.any { network ->
            cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }.getOrDefault(false) ?: false

    /** Run on each install, and again after permission and settings are touched. */
    fun evaluate() { if (::app.isInitialized) handler.post { apply() } }

    /**
     * Runs only on the relay thread, posted by evaluate(), a setter or tick(). A null waiting
     * reason means the relay should run.
     */
    private fun apply() {
        val enabled = isEnabled(app)
        val adapter = app.getSystemService(BluetoothManager::class.java)?.adapter
        val bluetoothOn = adapter?.isEnabled == true
        val permitted = hasBluetoothPermissions(app) // BLE needs only these grants
        val wifi = onWifi(app)
        // Wi-Fi Direct needs device support, its grants and the Wi-Fi radio on.
        val useWifiDirect = WifiDirectMeshTransport.supported(app) &&
            WifiDirectMeshTransport.permitted(app) && wifiRadioOn(app)
        // The relay only starts once Signal is up.
        val ready = SignalMessaging.state.value is SignalState.Ready
        val bleUsable = bluetoothOn && permitted
        val reason = OfflineMeshText.waitingReason(enabled, ready, internet, appOpen = started > 0 || MeshBackground.running,
            bleUsable, permitted, onWifi = wifi || useWifiDirect)
        // Background keep-alive only in protest mode.
        MeshBackground.sync(app, enabled && isProtest(app))
        if (reason != null) {
            shutdown(reason)
            mutableStatus.value = MeshStatus(
                enabled = enabled, bluetoothOn = bluetoothOn, permissionsOk = permitted,
                onWifi = wifi, internet = internet, note = reason,
            )
            return
        }
        // The node is built before any transport so that frames arriving from a new transport have
        // somewhere to go.
        if (node == null) startNode()
        val ble = transports.firstOrNull { it is BleMeshTransport }
        val lan = transports.firstOrNull { it is LanMeshTransport }
        val quiet = isQuiet(app)

        // Each kind runs at most once. A start refused within RETRY_MS adds nothing, and a later
        // tick tries again.
        if (bleUsable && ble == null) startTransport(BleMeshTransport(app, handler, quiet))
        if (!bleUsable && ble != null) stopTransport(ble)
        if (wifi && lan == null) startTransport(LanMeshTransport(app, handler, quiet))
        if (!wifi && lan != null) stopTransport(lan)
        val direct = transports.firstOrNull { it is WifiDirectMeshTransport }
        if (useWifiDirect && direct == null) startTransport(WifiDirectMeshTransport(app, handler, quiet))
        if (!useWifiDirect && direct != null) stopTransport(direct)
        publish()
    }

    // --- One relay loop, all radios behind it ---

    internal var node: MeshNode? = null
    internal var started = 0
    /**
     * Lazily started the first time handler is used; the relay's node, transports, owner and
     * failedAt are handled on this thread.
     */
    private val thread by lazy { HandlerThread("offline-mesh").apply { start() } }
    internal val handler by lazy { Handler(thread.looper) }
    internal val owner = HashMap<String, MeshTransport>()
    private val transports = mutableListOf<MeshTransport>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal lateinit var app: Application

    /**
     * A 12 s refresh on 4 s ticks means own messages are refreshed on every third tick.
     */
    private const val TICK_MS = 4_000L
    private const val REFRESH_OWN_MS = 12_000L
    private var lastOwnRefresh = 0L
    /** Own messages' ids, keyed by their sentAt time. */
    internal val ownBySentAt = HashMap<Long, String>()
    /** Content-blob chunks being reassembled, keyed by content id. */
    internal val blobChunks = ConcurrentHashMap<String, List<MeshEnvelope>>()
    private const val RETRY_MS = 30_000L
    private val tickRunnable = Runnable { tick() }

    /** When each transport last failed to start; it is tried again after RETRY_MS. */
    private val failedAt = HashMap<String, Long>()

    /** Builds a fresh node for the current mode and starts the tick loop. */
    private fun startNode() {
        val output: MeshNodeOutput = OfflineMeshStartNodeOutput()
        // Limits are fixed when the node is built, so changing protest mode needs a new node.
        node = MeshNode(output, emptyList(), MeshNode.Limits.app(isProtest(app)))
        lastOwnRefresh = 0L
        // lastOwnRefresh is zeroed so the first tick refreshes own messages straight away.
        ownBySentAt.clear()
        MeshLab.started(System.currentTimeMillis(), emptyList())
        scope.launch { startNodeHintKeys() }
        // Clearing any pending tick first keeps a restart from running two tick chains.
        handler.removeCallbacks(tickRunnable)
        handler.postDelayed(tickRunnable, TICK_MS)
    }

    private fun startTransport(t: MeshTransport) {
        val now = System.currentTimeMillis()
        // An unknown name counts as failed at 0, so the first try always goes through. A failure
        // at t blocks retries until t + 30 s.
        if (now - (failedAt[t.name] ?: 0L) < RETRY_MS) return
        val ok = t.start(OfflineMeshStartTransportListener(t))
        if (ok) {
            transports += t
            failedAt.remove(t.name)
            MeshLab.note(System.currentTimeMillis(), "${t.name} on")
        } else {
            failedAt[t.name] = now
            MeshLab.note(now, "${t.name} isn't available right now")
        }
    }

    private fun stopTransport(t: MeshTransport) {
        t.stop()
        transports -= t
        // Ownership entries are matched by identity, so only links held by this transport are
        // released.
        owner.entries.removeAll { it.value === t }
        MeshLab.note(System.currentTimeMillis(), "${t.name} off")
    }

    private fun shutdown(why: String) {
        // Repeated shutdowns are no-ops, so MeshLab logs a stop only once per run.
        if (node == null && transports.isEmpty()) return
        // A copy is iterated so stopping a transport can't disturb the list being walked.
        transports.toList().forEach { it.stop() }
        transports.clear()
        owner.clear()
        node = null
        handler.removeCallbacks(tickRunnable)
        MeshLab.stopped(System.currentTimeMillis(), why)
    }

    // --- Ticks ---

    private fun tick() {
        // Guards against a tick that was already queued when shutdown ran.
        if (node == null) return
        val now = System.currentTimeMillis()
        transports.forEach { it.tick(now) }
        node?.tick(now)
        if (now - lastOwnRefresh >= REFRESH_OWN_MS) {
            lastOwnRefresh = now
            refreshOwn()
        }
        // apply() may shut the relay down, which is why the reschedule below checks the node
        // again.
        apply() // re-check which transports should run
        if (node != null) handler.postDelayed(tickRunnable, TICK_MS)
    }

    /** Refresh own messages on the relay thread now, not at the next tick. */
    fun refreshSoon() {
        if (node == null) return
        // The node is checked again inside the post because the relay may have shut down before it
        // runs.
        handler.post { if (node != null) { lastOwnRefresh = System.currentTimeMillis(); refreshOwn() } }
    }

    private fun refreshOwn() { scope.launch { refreshOwnLoop() } }

    // --- Incoming ---

    /** An envelope read off a stream, ready to be carried. */
    internal fun received(e: MeshEnvelope) {
        // Kind 3 is a media-blob chunk, handled apart from ordinary envelopes.
        if (e.kind == 3) { scope.launch { receivedBlob(e) }; return }
        scope.launch { receivedEnvelope(e) }
    }

    /** Writes a relay event to the Lab log. */
    internal fun lab(event: MeshEvent) {
        val now = System.currentTimeMillis()
        when (event) {
            is MeshEvent.Hello -> MeshLab.note(now, "${MeshLab.alias(event.link)} said hello (rotating id ${event.neighbour.take(4)}…)")
            is MeshEvent.Sent -> MeshLab.sent(now, event.link, short_(event.idHex), event.own, event.hops, event.size, event.copies)
            is MeshEvent.Received -> MeshLab.received(now, event.link, short_(event.idHex), event.hops, event.maxHops, event.size,
                OfflineMeshText.outcome(event.outcome), event.outcome == MeshEvent.Outcome.FOR_ME,
                carrying = event.outcome == MeshEvent.Outcome.CARRYING, copies = event.copies)
            is MeshEvent.Duplicate -> MeshLab.note(now, "${MeshLab.alias(event.link)} closed: same phone as ${MeshLab.alias(event.kept)} (kept the faster link)")
            is MeshEvent.Vaccine -> MeshLab.vaccine(now, event.link, short_(event.idHex),
                when (event.what) {
                    MeshEvent.VaccineOutcome.PURGED -> "copy dropped (delivered)"
                    MeshEvent.VaccineOutcome.KEPT -> "kept to pass on"
                    MeshEvent.VaccineOutcome.SENT -> "passed on"
                    MeshEvent.VaccineOutcome.REFUSED -> "refused (doesn't match)"
                })
            is MeshEvent.Pressure -> MeshLab.note(now,
                "${MeshLab.alias(event.link)} ${if (event.fromUs) "sent more than its share: asked for proof-of-work" else "asked this phone for proof-of-work"} (${event.difficulty} bits)")
            is MeshEvent.Skipped -> MeshLab.note(now,
                "${MeshLab.alias(event.link)} sent a newer-version ${if (event.what == MeshEvent.Skip.UNKNOWN_FRAME) "frame (ignored" else "envelope (refused"}, ${event.size} B, link kept)")
        }
    }

    /**
     * Lab entries show only the first six hex characters of an id.
     */
    internal fun short_(idHex: String): String = idHex.take(6)

    internal fun publish() {
        // With no node, the status stays as apply() last published it.
        val n = node ?: return
        val s = n.stats()
        var bleLinks = 0
        for (t in transports) if (t is BleMeshTransport) bleLinks += t.linkCount()
        var lanLinks = 0
        for (t in transports) if (t is LanMeshTransport) lanLinks += t.linkCount()
        var wifiLinks = 0
        for (t in transports) if (t is WifiDirectMeshTransport) wifiLinks += t.linkCount()
        // Here onWifi means the LAN transport is running, not merely that Wi-Fi is joined.
        mutableStatus.value = MeshStatus(
            enabled = true,
            active = transports.isNotEmpty(),
            nearby = s.links,
            nearbyBluetooth = bleLinks,
            nearbyWifi = lanLinks,
            nearbyWifiDirect = wifiLinks,
            wifiDirect = transports.any { it is WifiDirectMeshTransport },
            carrying = s.carrying,
            waiting = s.own,
            carried = s.forwarded,
            handedOwn = s.ownSent,
            received = s.delivered,
            scanning = transports.any { it.scanning() },
            bluetoothOn = app.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true,
            permissionsOk = hasBluetoothPermissions(app), // BLE leg only; full = hasPermissions
            onWifi = transports.any { it is LanMeshTransport },
            internet = internet,
            radios = transports.map { it.name },
            note = if (transports.isEmpty()) "Starting…" else "On: no internet, using nearby phones",
            nearbyV2 = s.v2Links,
            vaccinated = s.vaccinated,
            protest = isProtest(app),
            quiet = isQuiet(app),
        )
    }
}
