/*
 * System callbacks and worker threads post their work to the handler instead of changing fields
 * themselves. start() opens the channel and begins discovery, tick() drives the role machine on
 * elapsed time, heard() fills the map of heard groups, and connectionChanged() reacts to group
 * formation by listening as owner or dialing the owner as member. Each accepted or dialed socket
 * becomes a Link with one reader thread and one writer thread, and the writer drains a bounded
 * queue that send() fills. drop() is where links leave the map and where the listener hears
 * linkDown.
 */
package com.renvotro.midnightmessenger.mesh

import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Handler
import androidx.core.content.ContextCompat
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Reads a parcelable extra with the typed API on API 33+ and the older call below it. */
private fun <T : Parcelable> Intent.getParcelableExtraCompat(key: String, type: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= 33) {
        // The Class-typed overload exists only from API 33, so the untyped call below is used on
        // earlier releases.
        getParcelableExtra(key, type)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(key)
    }

/**
 * A mesh transport over Wi-Fi Direct groups. Group owners advertise their
 * group name and passphrase over DNS service discovery; a looking device
 * joins the first group it hears, or creates its own group after a
 * randomized wait. When two owners hear each other, the one whose group
 * name sorts later gives way and joins the other.
 *
 * Links are TCP connections from members to the owner on [PORT]. Each side
 * first sends a short name preface, then length-prefixed frames.
 */
@Suppress("DEPRECATION")
class WifiDirectMeshTransport(
    private val context: Context,
    private val handler: Handler,
    /** When set, never create a group of our own. */
    private val quiet: Boolean = false,
) : MeshTransport {
    override val name = "Wi-Fi Direct"
    override val rank = 1

    /**
     * Null when the device exposes no Wi-Fi P2P service, in which case start() returns false.
     */
    private val manager =
            context.getSystemService(WifiP2pManager::class.java)
    /**
     * Set by start() and cleared by stop(); each private P2P helper returns early while it is
     * null.
     */
    private var channel: WifiP2pManager.Channel? = null
    private var listener: MeshTransport.Listener? = null
    /**
     * The registered DNS-SD record, kept so stop() and leave() can remove exactly this one.
     */
    private var serviceAdded: WifiP2pDnsSdServiceInfo? = null
    private val random = SecureRandom()

    /** Random service instance name, also sent as the link preface. */
    @Volatile private var myName = ""

    /**
     * LOOKING moves to JOINING through join() or to OWNER through createOwn(); JOINING becomes
     * MEMBER when connectionChanged() sees a formed group, and timeouts, failures or a lost group
     * send a role back to LOOKING.
     */
    private enum class Role {
        /**
         * Listening for DNS-SD records: join a group we hear, or create
         * our own after a while.
         */
        LOOKING,
        /**
         * Owner of our own group; yields to an owner whose group name
         * sorts earlier while it has no links.
         */
        OWNER,
        /** Connecting to another device's group. */
        JOINING,
        /** Member of another device's group. */
        MEMBER,
    }

    private var role = Role.LOOKING
    /**
     * Start of the current look period; tick() creates a group once it exceeds LOOK_MS plus
     * jitter, and each return to LOOKING resets it.
     */
    private var startedAt = 0L
    /**
     * Last discoverServices() request, used to repeat discovery every 20 s while looking and every
     * 60 s while in a group.
     */
    private var lastDiscovery = 0L

    /** Heard groups: name to passphrase. */
    private val announced = LinkedHashMap<String, String>()

    /**
     * One TCP connection; ready turns true once the peer's preface has been read, and only ready
     * links are counted or reported down.
     */
    private class Link(
            val id: String,
            val socket: Socket,
    ) {
        var ready = false

        // Read by the reader and writer threads to know when to stop, so writes from the handler
        // thread must be visible to them.
        @Volatile
        var open = true
        // Holds at most 256 pending frames; send() drops the link rather than blocking when it is
        // full.
        val outgoing = LinkedBlockingQueue<ByteArray>(256)

        // Closing the socket makes a reader blocked in readInt() throw, which ends its loop.
        fun close() {
            open = false
            runCatching { socket.close() }
            // An empty frame wakes the writer so it can notice.
            outgoing.offer(ByteArray(0))
        }
    }

    /**
     * An entry's presence is what marks a link live: every posted worker callback checks links[id]
     * === link before acting.
     */
    private val links = LinkedHashMap<String, Link>()
    /**
     * Set before createGroup is called, so heard() ignores our own record and the onSuccess
     * callback can tell whether it is still current.
     */
    private var ownGroup: Pair<String, String>? = null // name, password
    private var receiverRegistered = false
    private var server: ServerSocket? = null
    /**
     * Guards against dialing the owner twice; drop() clears it for a member so a later connection
     * event can dial again.
     */
    private var ownerLinkOpen = false // a member has dialed the owner
    /**
     * Only ever increases, so ids are not reused within this object and a stale callback for an
     * old link cannot match a new one.
     */
    private var counter = 0

    /**
     * Only ready links count, so a socket whose preface has not arrived yet is not reported.
     */
    override fun linkCount(): Int = links.values.count { it.ready }

    override fun scanning(): Boolean = role == Role.LOOKING

    // When JOINING began; a join that takes too long is abandoned.
    private var joiningSince = 0L

    private val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    if (intent.action !=
                                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
                    )
                            return
                    // The helper returns null when the extra is missing, and connectionChanged()
                    // treats null as no group formed.
                    val info =
                            intent.getParcelableExtraCompat(
                                    WifiP2pManager.EXTRA_WIFI_P2P_INFO,
                                    WifiP2pInfo::class.java
                            )
                    // Binder calls and sockets happen on the handler
                    // thread, one place, no surprises.
                    handler.post { connectionChanged(info) }
                }
            }

    // --------------------------------------------------------- setup

    @SuppressLint("MissingPermission")
    override fun start(listener: MeshTransport.Listener): Boolean {
        // Groups are built with WifiP2pConfig.Builder, which needs API 29, and discovery needs the
        // manager and the runtime permission; without any of them the transport reports it cannot
        // start.
        if (Build.VERSION.SDK_INT < 29 || manager == null || !permitted(context))
                return false
        // Passing the handler's looper makes the channel's callbacks arrive on the handler thread.
        val ch =
                runCatching { manager?.initialize(context, handler.looper, null) }
                        .getOrNull()
                        ?: return false
        channel = ch
        this.listener = listener
        // Service instance name for our DNS-SD record.
        myName = "ms" + hex(6)
        role = Role.LOOKING
        startedAt = System.currentTimeMillis()
        runCatching {
            ContextCompat.registerReceiver(
                    context,
                    receiver,
                    IntentFilter(
                            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
                    ),
                    ContextCompat.RECEIVER_NOT_EXPORTED
            )
            // Only set when registration did not throw, so stop() unregisters only what was
            // registered.
            receiverRegistered = true
        }
        // Only TXT records are listened for; each one is handed to heard() on the handler thread.
        manager.setDnsSdResponseListeners(
                ch,
                null,
                WifiP2pManager.DnsSdTxtRecordListener { _, txt, _ ->
                    handler.post { heard(txt) }
                }
        )
        // Restricts service discovery to records of SERVICE_TYPE.
        runCatching {
            manager?.addServiceRequest(
                    ch,
                    WifiP2pDnsSdServiceRequest.newInstance(SERVICE_TYPE),
                    null
            )
        }
        // Discovery starts at once rather than waiting for the first tick.
        discover(System.currentTimeMillis())
        return true
    }

    @SuppressLint("MissingPermission")
    override fun stop() {
        val ch = channel
        // A copy of the values is iterated because drop() removes entries from links.
        links.values.toList().forEach { drop(it, notify = true) }
        runCatching { server?.close() }
        server = null
        if (ch != null && manager != null) {
            runCatching { serviceAdded?.let { manager?.removeLocalService(ch, it, null) } }
            runCatching { manager?.clearServiceRequests(ch, null) }
            // Only a role that has, or was forming, a group asks to remove it.
            if (role == Role.OWNER || role == Role.MEMBER || role == Role.JOINING) runCatching {
                manager?.removeGroup(ch, null)
            }
            runCatching { manager?.stopPeerDiscovery(ch, null) }
            runCatching { ch.close() }
        }
        if (receiverRegistered) runCatching { context.unregisterReceiver(receiver) }
        receiverRegistered = false
        serviceAdded = null
        ownGroup = null
        announced.clear()
        ownerLinkOpen = false
        channel = null
        listener = null
        // Leaves the object ready for another start(), which picks a new myName.
        role = Role.LOOKING
    }

    override fun send(
            link: String,
            frame: ByteArray,
    ) {
        // Unknown or already dropped link ids are ignored; 16_640 matches the largest frame
        // readLoop accepts from a peer.
        val l = links[link] ?: return
        // An empty or oversized frame, or a full queue, drops the link.
        if (frame.isEmpty() || frame.size > 16_640 || !l.outgoing.offer(frame)) drop(
                l,
                notify = true
        )
    }

    override fun close(link: String) {
        links[link]?.let { drop(it, notify = true) }
    }

    /**
     * Called from outside with the current time; every role decision that depends on elapsed time
     * happens here.
     */
    override fun tick(now: Long) {
        when (role) {
            Role.LOOKING -> {
                // The first heard group wins, since announced keeps insertion order.
                val billboard = announced.entries.firstOrNull()
                if (billboard != null) {
                    join(billboard.key, billboard.value, now)
                    return
                }
                // The jitter is drawn again on each tick: at 15 s elapsed a tick creates a group
                // only if its draw is under 3000, and from 22 s on every tick does; a quiet device
                // falls through to the periodic discovery branch.
                if (!quiet && now - startedAt >
                                LOOK_MS +
                                        random.nextInt(JITTER_MS)
                )
                        createOwn()
                else if (now - lastDiscovery > DISCOVER_EVERY_MS) discover(
                        now
                )
            }
            // Also reached when connect() was accepted but no formed group arrived within 30 s.
            Role.JOINING -> {
                // A join that never connects frees us to look again.
                if (now - joiningSince >
                                JOIN_TIMEOUT_MS
                )
                {
                    // leave() removes the half-formed group before looking again.
                    leave()
                    role = Role.LOOKING
                    startedAt = now
                }
            }
            Role.OWNER, Role.MEMBER -> {
                // In a group, discovery is refreshed once a minute, which keeps heard() seeing
                // other owners for the yield rule.
                if (now - lastDiscovery >
                                60_000L
                )
                        discover(now)
            }
        }
    }

    // ---------------------------------------------------- discovery

    @SuppressLint("MissingPermission")
    private fun discover(now: Long) {
        val ch = channel ?: return
        lastDiscovery = now
        runCatching { manager?.discoverServices(ch, null) }
    }

    /** A peer's service record: its group name and passphrase. */
    private fun heard(txt: Map<String, String>?) {
        // A record counts only with n, p and version 1; the bounds fit what createOwn() produces,
        // a 17-character DIRECT-ms name and a 24-character passphrase.
        if (txt == null) return
        val n = txt["n"] ?: return
        val p = txt["p"] ?: return
        if (txt["v"] != "1") return
        // n/p come from a stranger; keep them tightly bounded.
        if (!n.startsWith("DIRECT-") || n.length > 32 ||
                        p.length !in 8..63
        )
            return
        // Our own group and groups already queued are skipped, and the map never grows beyond 16
        // entries.
        if (n == ownGroup?.first || n in announced) return
        if (announced.size >= 16) return
        announced[n] = p
        // Two owners close together: the one whose group name sorts
        // later gives way. An owner with links stays.
        if (role == Role.OWNER && links.isEmpty() &&
                           n < (ownGroup?.first ?: "")
        ) {
            // Example: owning DIRECT-ms7c… and hearing DIRECT-ms2a…, the heard name sorts earlier,
            // so this device tears its group down and joins; the other owner keeps its group.
            leave()
            role = Role.LOOKING
            // join() also removes n from announced, so tick() does not join the same record again.
            join(n, p, System.currentTimeMillis())
        }
    }

    // --------------------------------------------------------- groups

    @SuppressLint("MissingPermission")
    private fun createOwn() {
        if (quiet) return
        if (Build.VERSION.SDK_INT < 29) return
        val ch = channel ?: return
        // 4 random bytes give 8 hex digits and 12 give 24, placing both values within the ranges
        // heard() checks on the other side.
        val group = "DIRECT-ms" + hex(4)
        val pass = hex(12)
        val config =
                WifiP2pConfig.Builder()
                        .setNetworkName(group)
                        .setPassphrase(pass)
                        .enablePersistentMode(false)
                        .build()
        // Role and ownGroup are set before the request completes, so tick() stops counting toward
        // creation and heard() can apply the yield rule meanwhile.
        role = Role.OWNER
        ownGroup = group to pass
        manager?.createGroup(
                ch,
                config,
                object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        handler.post {
                            // Skipped if stop() or leave() ran while the request was pending.
                            if (ownGroup?.first != group) return@post
                            // The record is added and the server started only once the group
                            // exists.
                            announce(group, pass)
                            listen()
                        }
                    }

                    override fun onFailure(reason: Int) {
                        // Back to looking; the wait before creating
                        // starts over.
                        handler.post {
                            ownGroup = null
                            role = Role.LOOKING
                            startedAt = System.currentTimeMillis()
                        }
                    }
                }
        )
    }

    @SuppressLint("MissingPermission")
    private fun announce(group: String, pass: String) {
        val ch = channel ?: return
        val info = WifiP2pDnsSdServiceInfo.newInstance(
                myName,
                SERVICE_TYPE,
                mapOf("v" to "1", "n" to group, "p" to pass)
        )
        serviceAdded = info
        runCatching { manager?.addLocalService(ch, info, null) }
    }

    @SuppressLint("MissingPermission")
    private fun join(group: String, pass: String, now: Long) {
        if (Build.VERSION.SDK_INT < 29) return
        val ch = channel ?: return
        // A failed connect falls back to looking.
        role = Role.JOINING
        joiningSince = now
        // Removing the group first means a failed join does not retry it from tick() unless it is
        // heard again.
        announced.remove(group)
        val config =
                WifiP2pConfig.Builder()
                        .setNetworkName(group)
                        .setPassphrase(pass)
                        .enablePersistentMode(false)
                        .build()
        manager?.connect(
                ch,
                config,
                object : WifiP2pManager.ActionListener {
                    // Success only means the request was accepted; MEMBER follows later from
                    // connectionChanged().
                    override fun onSuccess() {}

                    override fun onFailure(reason: Int) {
                        handler.post {
                            // Checked so a late failure does not override a role that changed
                            // meanwhile.
                            if (role == Role.JOINING) {
                                role = Role.LOOKING
                                startedAt =
                                        System.currentTimeMillis()
                            }
                        }
                    }
                }
        )
    }

    /** Give up the current role entirely (used when yielding to a
     *  smaller-named owner). Links die with it. */
    @SuppressLint("MissingPermission")
    private fun leave() {
        // Unlike stop(), the channel, receiver and service request stay in place, so discovery and
        // joining can continue.
        val ch = channel ?: return
        links.values.toList().forEach { drop(it, notify = true) }
        runCatching { server?.close() }
        server = null
        runCatching { serviceAdded?.let { manager?.removeLocalService(ch, it, null) } }
        serviceAdded = null
        ownGroup = null
        ownerLinkOpen = false
        runCatching { manager?.removeGroup(ch, null) }
    }

    @SuppressLint("MissingPermission")
    private fun connectionChanged(info: WifiP2pInfo?) {
        // Events after stop() are ignored, since stop() clears the listener.
        if (listener == null) return
        val formed = info?.groupFormed == true
        // A device that was joining but ended up as group owner also becomes OWNER here; listen()
        // does nothing if the server already runs.
        if (formed && info!!.isGroupOwner) {
            if (role != Role.OWNER) role = Role.OWNER
            listen()
            return
        }
        if (formed &&
                        (role == Role.JOINING || role == Role.MEMBER)
        ) {
            role = Role.MEMBER
            val host = info!!.groupOwnerAddress
            // The flag keeps repeated connection broadcasts from starting a second dial.
            if (host != null && !ownerLinkOpen)
                    dialOwner(InetSocketAddress(host, PORT))
            return
        }
        if (!formed && role == Role.MEMBER) {
            // The group is gone, and its links with it.
            links.values.toList().forEach { drop(it, notify = true) }
            ownerLinkOpen = false
            role = Role.LOOKING
            startedAt = System.currentTimeMillis()
        }
        // server != null means this owner finished setup; an OWNER still waiting on createGroup is
        // left alone.
        if (!formed && role == Role.OWNER && server != null) {
            // Our group is gone; give up the owner role and look again.
            leave()
            role = Role.LOOKING
            startedAt = System.currentTimeMillis()
        }
    }

    // --------------------------------------------------------- lines

    private fun listen() {
        // One server per group; leave() and stop() close it and set it back to null.
        if (server != null) return
        val socket =
                runCatching {
                            ServerSocket().apply {
                                reuseAddress = true
                                // Binds PORT on all local addresses; on failure there is no server
                                // until connectionChanged() calls listen() again as owner.
                                bind(InetSocketAddress(PORT))
                            }
                        }
                        .getOrNull()
                        ?: return
        server = socket
        Thread(
                {
                    // Closing the server from leave() or stop() makes accept() throw, which ends
                    // this thread.
                    while (!socket.isClosed) {
                        val sock =
                                runCatching { socket.accept() }
                                        .getOrNull()
                                        ?: break
                        handler.post {
                            // Capacity is checked on the handler thread, where links changes; with
                            // MAX_LINKS 8 a ninth connection is closed at once.
                            if (listener == null ||
                                            links.size >=
                                                    MAX_LINKS
                            )
                                    runCatching { sock.close() }
                            else {
                                open(sock)
                            }
                        }
                    }
                },
                "mesh-p2p-accept"
        ).apply { isDaemon = true }
                .start()
    }

    private fun dialOwner(target: InetSocketAddress) {
        // Set before the thread starts, so a second connection event in between does not dial
        // again.
        ownerLinkOpen = true
        Thread(
                {
                    val sock = Socket()
                    val ok =
                            runCatching {
                                        sock.tcpNoDelay = true
                                        // Gives up after CONNECT_TIMEOUT_MS, 5 s.
                                        sock.connect(
                                                target,
                                                CONNECT_TIMEOUT_MS
                                        )
                                        true
                                    }
                                    .getOrElse { false }
                    handler.post {
                        // A failed dial clears the flag so the next connection event can try
                        // again.
                        if (!ok || listener == null) {
                            runCatching { sock.close() }
                            ownerLinkOpen = false
                        } else {
                            open(sock)
                        }
                    }
                },
                "mesh-p2p-dial"
        ).apply { isDaemon = true }
                .start()
    }

    private fun open(sock: Socket) {
        // Ids run d:1, d:2 and so on.
        val id = "d:${++counter}"
        val link = Link(id, sock)
        links[id] = link
        runCatching { sock.tcpNoDelay = true }
        // Each link uses two threads; both end once the socket closes or the link is dropped.
        Thread({ readLoop(link) }, "mesh-p2p-read").apply { isDaemon = true }.start()
        Thread({ writeLoop(link) }, "mesh-p2p-write").apply { isDaemon = true }.start()
    }

    private fun readLoop(l: Link) {
        val input =
                runCatching { DataInputStream(l.socket.getInputStream().buffered()) }
                        .getOrNull()
        // The preface is a length from 1 to 64 followed by that many bytes, which are read and not
        // kept; only after it is the link marked ready and reported up.
        val ok = input != null &&
                runCatching {
                            val n = input.readInt()
                            if (n !in 1..64) error("preface")
                            val b = ByteArray(n)
                            input.readFully(b)
                            true
                        }
                        .getOrDefault(false)
        if (!ok) {
            // The identity check stops a late callback from acting on a link that was already
            // dropped.
            handler.post { if (links[l.id] === l) drop(l, notify = true) }
            return
        }
        handler.post {
            if (links[l.id] === l && !l.ready) {
                l.ready = true
                listener?.linkUp(l.id)
            }
        }
        // Each frame is a 4-byte big-endian length from 1 to 16_640 and then the payload; an
        // out-of-range length or read error ends the loop.
        while (l.open) {
            val frame =
                    runCatching {
                                val n = input!!.readInt()
                                if (n !in 1..16_640) error("frame size")
                                val b = ByteArray(n)
                                input.readFully(b)
                                b
                            }
                            .getOrNull()
                            ?: break
            // Frames reach the listener in read order, as posts from this one thread run in the
            // order posted.
            handler.post { if (links[l.id] === l) listener?.frame(l.id, frame) }
        }
        handler.post { if (links[l.id] === l) drop(l, notify = true) }
    }

    private fun writeLoop(l: Link) {
        val out =
                runCatching { DataOutputStream(l.socket.getOutputStream().buffered()) }
                        .getOrNull()
        // Our service name goes out first as the preface the peer's reader expects.
        val preface = myName.toByteArray()
        val prefaceOk = out != null &&
                runCatching {
                            out.writeInt(preface.size)
                            out.write(preface)
                            out.flush()
                            true
                        }
                        .getOrDefault(false)
        var alive = prefaceOk
        while (l.open && alive) {
            val frame =
                    runCatching {
                                // The 30 s poll returns null on timeout and loops, so a closed
                                // link is noticed even with nothing to send.
                                l.outgoing.poll(30L, TimeUnit.SECONDS)
                            }
                            .getOrNull()
                            ?: continue
            // The empty frame queued by Link.close() lands here and ends the loop.
            if (!l.open || frame.isEmpty()) break
            alive = runCatching {
                        out!!.writeInt(frame.size)
                        out.write(frame)
                        // Flushing only when the queue is empty lets a burst of frames share one
                        // buffered write.
                        if (l.outgoing.isEmpty())
                                out.flush()
                        true
                    }
                            .getOrDefault(false)
        }
        handler.post { if (links[l.id] === l) drop(l, notify = true) }
    }

    private fun drop(
            l: Link,
            notify: Boolean,
    ) {
        // Removal succeeds once per link, so later calls from the other worker thread or from
        // stop() do nothing.
        if (links.remove(l.id) == null) return
        l.close()
        // Clearing the flag for a member lets a later connection event dial the owner again.
        if (role == Role.MEMBER) ownerLinkOpen = false
        // Links that never became ready were never reported up, so no linkDown is sent for them.
        if (notify && l.ready) listener?.linkDown(l.id)
    }

    private fun hex(bytes: Int): String {
        val b = ByteArray(bytes)
        random.nextBytes(b)
        // Each byte becomes two lowercase hex digits, so the string is twice as long as bytes.
        return buildString { b.forEach { append("%02x".format(it)) } }
    }

    companion object {
        const val MAX_LINKS = 8
        const val PORT = 47493
        const val SERVICE_TYPE = "_msmeshp2p._tcp"
        const val MAX_NAME = 64
        const val RANK = 1
        const val CONNECT_TIMEOUT_MS = 5_000
        /**
         * A looking device waits 12 s plus a fresh 0 to 10 s draw before creating a group.
         */
        const val LOOK_MS = 12_000L
        const val JITTER_MS = 10_000
        const val DISCOVER_EVERY_MS = 20_000L
        const val JOIN_TIMEOUT_MS = 30_000L

        /**
         * Checks API level and hardware only; permitted() covers the runtime grant.
         */
        fun supported(context: Context): Boolean =
                Build.VERSION.SDK_INT >= 29 &&
                        context.packageManager.hasSystemFeature(
                                PackageManager.FEATURE_WIFI_DIRECT
                        )

        /**
         * From API 33 Wi-Fi P2P uses the nearby-devices permission; earlier releases require fine
         * location.
         */
        fun permissions(): Array<String> =
                if (Build.VERSION.SDK_INT >= 33)
                        arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
                else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

        /**
         * Every listed permission must be granted.
         */
        fun permitted(context: Context): Boolean =
                Build.VERSION.SDK_INT >= 29 &&
                        permissions().all {
                            context.checkSelfPermission(it) ==
                                    android.content.pm
                                            .PackageManager
                                            .PERMISSION_GRANTED
                        }
    }
}
