/*
 * Runs a same-network peer link layer: it publishes a TCP server socket over DNS-SD through
 * NsdManager, discovers peers of the same service type, resolves them one at a time and dials each
 * over the Wi-Fi network. Every inbound or outbound connection becomes a Link with its own reader
 * and writer thread. Both ends first exchange a length-prefixed instance name, then frames of a
 * 4-byte length plus payload. The reader, writer, accept and dial threads change shared state only
 * through handler.post, and each posted step first checks that the link is still the one stored
 * under its id.
 */
package com.renvotro.midnightmessenger.mesh

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Same-Wi-Fi mesh transport. NSD finds other instances of the app and a TCP
 * connection is opened to each of them.
 *
 * Service type "_msmesh._tcp".
 */
class LanMeshTransport(
    private val context: Context,
    private val handler: Handler,
    /**
     * When true, the service is not registered with NSD; discovery still runs.
     */
    private val quiet: Boolean = false,
) : MeshTransport {

    override val name = "Wi-Fi"
    override val rank = 2

    /**
     * May be null, in which case start returns false.
     */
    private val nsd = context.getSystemService(NsdManager::class.java)
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    private var listener: MeshTransport.Listener? = null
    private var server: ServerSocket? = null

    /**
     * Volatile because writer threads read it for the preface while the registration callback may
     * replace it on the handler.
     */
    @Volatile private var myName = ""
    private var registered = false
    private var discovering = false

    /**
     * Pending resolves; resolveBusy lets only one resolveService call be in flight, and its
     * callbacks start the next one.
     */
    private val resolving = ArrayDeque<NsdServiceInfo>()
    private var resolveBusy = false

    /**
     * Keyed by "l:N" ids; counter is never reset, so an id is not reused within one instance.
     */
    private val links = LinkedHashMap<String, Link>()
    private var counter = 0

    override fun linkCount(): Int = links.size

    /**
     * Returns the first network with the Wi-Fi transport; any exception from the connectivity
     * queries yields null.
     */
    fun wifiNetwork(): Network? = runCatching {
        connectivity?.allNetworks?.firstOrNull {
            connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }.getOrNull()

    override fun start(listener: MeshTransport.Listener): Boolean {
        // Fails before any state changes when there is no NsdManager or no Wi-Fi network.
        if (nsd == null || wifiNetwork() == null) return false
        this.listener = listener

        // Port 0 lets the system pick a free port, which is then published through NSD below.
        val srv = runCatching { ServerSocket(0) }.getOrNull() ?: run {
            this.listener = null
            return false
        }
        server = srv
        // Six random bytes give 12 hex characters, so names are 14 characters, inside the
        // 1..MAX_NAME range that peers accept in the preface.
        myName = "ms" + randomHex(6)
        Thread({ acceptLoop(srv) }, "mesh-lan-accept").apply { isDaemon = true }.start()

        val info = NsdServiceInfo().apply {
            serviceName = myName
            serviceType = SERVICE_TYPE
            port = srv.localPort
        }
        // True here only means the request did not throw; the registration callback later confirms
        // or clears it.
        if (!quiet) registered = runCatching { nsd?.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration); true }.getOrDefault(false)
        discovering = runCatching { nsd?.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery); true }.getOrDefault(false)
        return true
    }

    override fun stop() {
        // Unregistering and stopping discovery only happen when start() requested them and no
        // failure was reported.
        if (registered) runCatching { nsd?.unregisterService(registration) }
        if (discovering) runCatching { nsd?.stopServiceDiscovery(discovery) }
        registered = false
        discovering = false
        runCatching { server?.close() }
        server = null
        // Iterates a copy because drop removes entries from links.
        for (link in links.values.toList()) drop(link, notify = true)
        busyNames.clear()
        resolving.clear()
        resolveBusy = false
        known.clear()
        listener = null
    }

    override fun send(link: String, frame: ByteArray) {
        val l = links[link] ?: return
        // An empty frame, one over MAX_FRAME, or a full 256-slot queue closes the whole link
        // rather than skipping the frame; an empty array would also be read by the writer as its
        // stop signal.
        if (frame.isEmpty() || frame.size > MAX_FRAME || !l.outgoing.offer(frame)) drop(l, notify = true)
    }

    override fun close(link: String) {
        links[link]?.let { drop(it, notify = true) }
    }

    // ---- discovery ----

    private val known = LinkedHashMap<String, NsdServiceInfo>()
    private var lastRedial = 0L

    override fun tick(now: Long) {
        // Re-dial known peers periodically.
        if (now - lastRedial < REDIAL_MS) return
        // Every REDIAL_MS, known peers with no link or dial in progress go back through found, at
        // most MAX_LINKS per tick.
        lastRedial = now
        val dialable = known.values.filter { it.serviceName !in busyNames }
        for (info in dialable.take(MAX_LINKS)) found(info)
    }

    private fun found(info: NsdServiceInfo) {
        val svc = info.serviceName ?: return
        if (listener == null) return
        if (svc == myName) return // that is us
        // Remembers at most MAX_NAME peers; a name beyond that is still dialed now but not
        // re-dialed by tick.
        if (known.size < MAX_NAME) known[svc] = info
        // busyNames blocks a second dial to a peer that is linked, being resolved or being dialed,
        // and no new dial starts once 8 links exist.
        if (svc in busyNames || links.size >= MAX_LINKS) return
        busyNames.add(svc) // reserved until the link is up, or the resolve failed
        resolving.addLast(info)
        resolveNext()
    }

    private val busyNames = HashSet<String>()

    @Suppress("DEPRECATION")
    private fun resolveNext() {
        if (resolveBusy) return
        val info = resolving.removeFirstOrNull() ?: return
        resolveBusy = true
        // Both callbacks release the slot and move on to the next queued service; a failure
        // releases the reserved name so tick can retry it.
        runCatching {
            nsd?.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(i: NsdServiceInfo, errorCode: Int) {
                    handler.post {
                        resolveBusy = false
                        busyNames.remove(info.serviceName)
                        resolveNext()
                    }
                }

                override fun onServiceResolved(i: NsdServiceInfo) {
                    handler.post {
                        resolveBusy = false
                        val host = i.host
                        val port = i.port
                        // Uses the queued info's name, not the resolved one, so the busyNames
                        // entry released later matches the one reserved in found.
                        if (host != null && port > 0) dial(info.serviceName, InetSocketAddress(host, port))
                        else busyNames.remove(info.serviceName)
                        resolveNext()
                    }
                }
            })
        }.onFailure {
            resolveBusy = false
            busyNames.remove(info.serviceName)
        }
    }

    private fun dial(peerName: String, address: InetSocketAddress) {
        // Looked up before the thread starts; if null, the socket connects over default routing.
        val net = wifiNetwork()
        Thread({
            val socket = Socket()
            val ok = runCatching {
                net?.bindSocket(socket) // stay on Wi-Fi even with LTE up
                socket.tcpNoDelay = true
                socket.connect(address, CONNECT_TIMEOUT_MS)
                true
            }.getOrDefault(false)
            handler.post {
                // Re-checked on the handler because stop may have run or other links may have
                // filled the slots during the connect.
                if (ok && listener != null && links.size < MAX_LINKS) open(socket, peerName)
                else {
                    runCatching { socket.close() }
                    busyNames.remove(peerName)
                }
            }
        }, "mesh-lan-dial").apply { isDaemon = true }.start()
    }

    /**
     * Any accept exception, including the one from closing the server in stop, ends the loop.
     */
    private fun acceptLoop(srv: ServerSocket) {
        while (!srv.isClosed) {
            val socket = try {
                srv.accept()
            } catch (e: Throwable) {
                null
            } ?: break
            handler.post {
                if (listener == null || links.size >= MAX_LINKS) {
                    runCatching { socket.close() }
                } else {
                    runCatching { socket.tcpNoDelay = true }
                    open(socket, null) // name arrives in the preface
                }
            }
        }
    }

    /**
     * One connection; outgoing holds at most 256 frames waiting for the writer thread.
     */
    private class Link(val id: String, val socket: Socket, var peerName: String?) {
        val outgoing = LinkedBlockingQueue<ByteArray>(256)
        @Volatile var open = true
        fun close() {
            open = false
            runCatching { socket.close() }
            // The empty array is the writer's stop signal; if the queue is full the offer fails
            // and the writer notices open == false after its next frame or 30-second poll timeout.
            outgoing.offer(ByteArray(0)) // wakes the writer
        }
    }

    /**
     * Connections start with a short preface (length-prefixed instance name)
     * so both ends know who is on the line before any app bytes move.
     */
    private fun open(socket: Socket, peerName: String?) {
        val link = Link("l:${++counter}", socket, peerName)
        links[link.id] = link
        // Reads block with no timeout, so a link ends only on a socket error, a bad frame or
        // close.
        runCatching { socket.soTimeout = 0 }
        Thread({ readLoop(link) }, "mesh-lan-read").apply { isDaemon = true }.start()
        Thread({ writeLoop(link) }, "mesh-lan-write").apply { isDaemon = true }.start()
        // linkUp fires before the preface arrives, so an inbound link has no peerName yet.
        listener?.linkUp(link.id)
    }

    private fun readLoop(link: Link) {
        val din = runCatching { DataInputStream(link.socket.getInputStream().buffered(8192)) }.getOrNull()
        if (din == null) {
            handler.post { if (links[link.id] === link) drop(link, notify = true) }
            return
        }
        // Preface: who called / who answered.
        val incomingName = runCatching {
            val len = din.readInt()
            // Names must be 1..64 bytes; anything else, or a stream ending early, drops the link.
            if (len !in 1..MAX_NAME) throw IllegalStateException("preface")
            ByteArray(len).also { din.readFully(it) }.toString(Charsets.UTF_8)
        }.getOrNull()
        if (incomingName == null) {
            handler.post { if (links[link.id] === link) drop(link, notify = true) }
            return
        }
        handler.post {
            if (links[link.id] === link) {
                link.peerName = incomingName
                // Reserving inbound names stops discovery from dialing the same peer again.
                busyNames.add(incomingName)
            }
        }
        while (link.open) {
            val frame = runCatching {
                val len = din.readInt()
                // A length such as 0 or 16641 stops the loop and the link is dropped below.
                if (len <= 0 || len > MAX_FRAME) throw IllegalStateException("frame size")
                val f = ByteArray(len)
                din.readFully(f)
                f
            }.getOrNull() ?: break
            // Frames from a link that was already dropped are discarded.
            handler.post { if (links[link.id] === link) listener?.frame(link.id, frame) }
        }
        handler.post { if (links[link.id] === link) drop(link, notify = true) }
    }

    private fun writeLoop(link: Link) {
        val dout = runCatching { DataOutputStream(link.socket.getOutputStream().buffered(8192)) }.getOrNull()
        // Read when the writer starts, so a later rename by the registration callback only affects
        // links opened afterwards.
        val myBytes = myName.toByteArray()
        if (dout != null) {
            // Preface first: who I am.
            val ok = runCatching {
                dout.writeInt(myBytes.size)
                dout.write(myBytes)
                dout.flush()
                true
            }.getOrDefault(false)
            if (ok) {
                while (link.open) {
                    // The 30-second timeout lets the loop re-check open even when nothing is
                    // queued.
                    val msg = runCatching { link.outgoing.poll(30, TimeUnit.SECONDS) }.getOrNull()
                    if (msg == null) continue // nothing to send yet
                    if (!link.open || msg.isEmpty()) break
                    val sent = runCatching {
                        dout.writeInt(msg.size)
                        dout.write(msg)
                        // Flushes only when the queue is drained, so a burst of frames shares one
                        // flush.
                        if (link.outgoing.isEmpty()) dout.flush() // batch bursts
                        true
                    }.getOrDefault(false)
                    if (!sent) break
                }
            }
        }
        // Every exit path ends here, including a preface write failure or stream creation failure.
        handler.post { if (links[link.id] === link) drop(link, notify = true) }
    }

    private fun drop(link: Link, notify: Boolean) {
        // Safe to call repeatedly; only the first call for a link does anything.
        if (links.remove(link.id) == null) return
        // Two links may share a peer name, one dialed and one accepted, so the name is released
        // only when no remaining link uses it.
        link.peerName?.let { if (links.values.none { l -> l.peerName == it }) busyNames.remove(it) }
        link.close()
        if (notify) listener?.linkDown(link.id)
    }

    private fun randomHex(bytes: Int): String {
        val b = ByteArray(bytes).also { SecureRandom().nextBytes(it) }
        return b.joinToString("") { "%02x".format(it) }
    }

    private val registration = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(info: NsdServiceInfo) {
            handler.post {
                registered = true
                // On a name conflict NSD may register a different name; storing it keeps found
                // from dialing our own service.
                myName = info.serviceName ?: myName // the system may have renamed us
            }
        }
        override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
            handler.post { registered = false }
        }
        override fun onServiceUnregistered(info: NsdServiceInfo) {}
        override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
    }

    private val discovery = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) {
            handler.post { discovering = true }
        }
        override fun onServiceFound(info: NsdServiceInfo) {
            handler.post { found(info) }
        }
        override fun onServiceLost(info: NsdServiceInfo) {
            // Forgets the peer for re-dialing but leaves any open link to it alone.
            handler.post { info.serviceName?.let(known::remove) }
        }
        override fun onDiscoveryStopped(serviceType: String) {
            handler.post { discovering = false }
        }
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            handler.post { discovering = false }
        }
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
    }

    companion object {
        const val SERVICE_TYPE = "_msmesh._tcp"
        const val CONNECT_TIMEOUT_MS = 5_000
        const val MAX_LINKS = 8
        const val MAX_NAME = 64
        const val RANK = 2
        const val REDIAL_MS = 30_000L     // keep trying peers we know about
        /**
         * Largest frame payload in bytes, enforced both in send and in readLoop.
         */
        val MAX_FRAME = 16640
    }
}
