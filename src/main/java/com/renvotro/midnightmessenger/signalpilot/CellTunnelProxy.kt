package com.renvotro.midnightmessenger.signalpilot

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread
import kotlin.text.Charsets

/**
 * A loopback HTTP CONNECT proxy that forwards a single allowed authority through an
 * entry instead of connecting to it directly.
 *
 * It listens on a loopback port, accepts only CONNECTs for the allowed authority, and
 * splices each one to `GET /v1/tunnel/<targetId>` on whichever entry the [entry]
 * supplier names. The bytes inside the tunnel are passed through unchanged.
 */
class CellTunnelProxy(
    allowedAuthority: String,
    private val entry: () -> Entry?,
    // How the entry is reached. Defaults to a TLS connection to the entry host.
    private val connector: Connector = Connector.TLS,
    private val onResult: (Entry?, Boolean) -> Unit = { _, _ -> },
    private val idleMs: Long = IDLE_MS,
) : Closeable {

    data class Entry(val host: String, val port: Int, val targetId: String)

    /** How to reach an entry. */
    fun interface Connector {
        @Throws(IOException::class)
        fun open(host: String, port: Int, timeoutMs: Int): Socket

        companion object {
            val TLS = Connector { host, port, timeoutMs ->
                val raw = Socket()
                try {
                    raw.tcpNoDelay = true
                    raw.connect(InetSocketAddress(host, port), timeoutMs)
                    raw.soTimeout = timeoutMs
                    // Validate against the name we asked for, never one the far end
                    // supplies.
                    val socket =
                        (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, host, port, true)
                            as SSLSocket
                    try {
                        socket.startHandshake()
                        if (!HttpsURLConnection.getDefaultHostnameVerifier()
                                .verify(host, socket.session)
                        ) {
                            throw IOException("entry name mismatch")
                        }
                    } catch (e: IOException) {
                        runCatching { socket.close() }
                        throw e
                    }
                    socket
                } catch (e: IOException) {
                    runCatching { raw.close() }
                    throw e
                }
            }
        }
    }

    private val allowed = allowedAuthority.lowercase(Locale.ROOT)
    private val server = ServerSocket(0, MAX_CONNECTIONS, InetAddress.getLoopbackAddress())
    @Volatile private var stopped = false
    private val open = Collections.synchronizedSet(mutableSetOf<Socket>())
    private val active = AtomicInteger(0)

    /** CONNECTs that reached an entry. */
    val carried = AtomicInteger(0)

    init {
        // Only a host:443 authority may be forwarded.
        require(allowed.endsWith(":443") && allowed.length in 6..300) {
            "relay authority must be host:443"
        }
        thread(isDaemon = true, name = "cell-tunnel-proxy") {
            while (!stopped) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                // Only loopback clients, and at most MAX_CONNECTIONS at once.
                if (stopped || !client.inetAddress.isLoopbackAddress ||
                    active.get() >= MAX_CONNECTIONS
                ) {
                    runCatching { client.close() }
                    continue
                }
                active.incrementAndGet()
                open.add(client)
                thread(isDaemon = true, name = "cell-tunnel-conn") {
                    var upstream: Socket? = null
                    try {
                        client.soTimeout = HEAD_TIMEOUT_MS
                        val head = readHead(client.inputStream) ?: return@thread
                        val parts = head.substringBefore("\r\n").split(*charArrayOf())
                        if (parts.size != 3 || parts[0] != "CONNECT" ||
                            parts[1].lowercase(Locale.ROOT) != allowed ||
                            !parts[2].startsWith("HTTP/1.")
                        ) {
                            reply(client, "403 Forbidden")
                            return@thread
                        }
                        val target = entry()
                        upstream = target?.let { openThroughEntry(it) }
                        if (stopped) return@thread
                        onResult(target, upstream != null)
                        if (upstream == null) {
                            reply(client, "502 Bad Gateway")
                            return@thread
                        }
                        open.add(upstream!!)
                        reply(client, "200 Connection Established")
                        carried.incrementAndGet()
                        pipe(client, upstream!!)
                    } catch (_: IOException) {
                        // One bad connection must not stop the proxy.
                    } finally {
                        runCatching { client.close() }
                        upstream?.let { runCatching { it.close() } }
                        open.remove(client)
                        upstream?.let(open::remove)
                        active.decrementAndGet()
                    }
                }
            }
        }
    }

    val port: Int get() = server.localPort

    /** Reach the entry and ask for the rendezvous tunnel. */
    private fun openThroughEntry(target: Entry): Socket? {
        if (target.port !in 1..65535 || !TARGET.matches(target.targetId)) return null
        val socket = try {
            connector.open(target.host, target.port, CONNECT_TIMEOUT_MS)
        } catch (_: Exception) {
            return null
        }
        try {
            socket.soTimeout = UPGRADE_TIMEOUT_MS
            val authority = target.host +
                if (target.port == 443) "" else ":${target.port}"
            socket.outputStream.apply {
                write(
                    (
                        "GET /v1/tunnel/${target.targetId} HTTP/1.1\r\n" +
                            "Host: $authority\r\n" +
                            "Connection: Upgrade\r\n" +
                            "Upgrade: midnight-tunnel\r\n" +
                            "\r\n"
                        ).toByteArray(Charsets.US_ASCII),
                )
                flush()
            }
            val head = readHead(socket.inputStream)
                ?: throw IOException("no answer")
            val parts = head.substringBefore("\r\n").split(*charArrayOf())
            if (parts.size < 2 || !parts[0].startsWith("HTTP/1.") || parts[1] != "101") {
                throw IOException("tunnel refused")
            }
            socket.soTimeout = 0
            return socket
        } catch (_: Exception) {
            runCatching { socket.close() }
            return null
        }
    }

    /** Read until the blank line; bounded so a hostile client cannot grow us. */
    private fun readHead(input: InputStream): String? {
        val acc = ByteArrayOutputStream()
        var tail = 0
        var total = 0
        while (total < MAX_HEAD) {
            val b = input.read()
            if (b < 0) return null
            acc.write(b)
            total++
            tail = (tail shl 8) or b
            // CRLF CRLF, without a regex over a growing buffer.
            if (tail == 0x0D0A0D0A) {
                return acc.toString(Charsets.ISO_8859_1.name())
            }
        }
        return null
    }

    private fun reply(client: Socket, status: String) {
        runCatching {
            client.outputStream.apply {
                val body = if (status.startsWith("200")) "" else
                    "Connection: close\r\nContent-Length: 0\r\n"
                write("HTTP/1.1 $status\r\n$body\r\n".toByteArray(Charsets.US_ASCII))
                flush()
            }
        }
    }

    /**
     * Bidirectional splice until either side closes or the tunnel goes idle.
     *
     * "Idle" is measured from the last byte moved in either direction.
     */
    private fun pipe(client: Socket, upstream: Socket) {
        val lastByte = AtomicLong(System.nanoTime())
        client.soTimeout = POLL_MS
        upstream.soTimeout = POLL_MS

        val back = thread(isDaemon = true, name = "cell-tunnel-back") {
            copy(upstream.getInputStream(), client.getOutputStream(), lastByte)
            runCatching { client.shutdownOutput() }
        }
        copy(client.getInputStream(), upstream.getOutputStream(), lastByte)
        runCatching { upstream.shutdownOutput() }
        // Both directions share one idle budget: the slower exit governs.
        back.join(idleMs + POLL_MS)
    }

    private fun copy(from: InputStream, to: OutputStream, lastByte: AtomicLong) {
        val buffer = ByteArray(16384)
        try {
            while (!stopped) {
                val n = try {
                    from.read(buffer)
                } catch (_: SocketTimeoutException) {
                    // Not an error: count genuine silence against the tunnel, not
                    // against the poll interval.
                    if ((System.nanoTime() - lastByte.get()) / 1_000_000 < idleMs) continue
                    return
                }
                if (n < 0) return
                lastByte.set(System.nanoTime())
                to.write(buffer, 0, n)
                to.flush()
            }
        } catch (_: IOException) {
            // Closing the other side surfaces here.
        }
    }

    override fun close() {
        stopped = true
        runCatching { server.close() }
        synchronized(open) { open.toList() }.forEach { runCatching { it.close() } }
    }

    companion object {
        /** How long a tunnel may go without moving a byte. */
        const val IDLE_MS: Long = 120_000L

        /** The most connections served at once. */
        const val MAX_CONNECTIONS = 16

        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val UPGRADE_TIMEOUT_MS = 15_000
        private const val HEAD_TIMEOUT_MS = 10_000
        private const val POLL_MS = 5_000
        private const val MAX_HEAD = 8192
        private val TARGET = Regex("")

        /** `relayUrl`'s origin as the `host:port` the proxy will forward, or null. */
        fun authorityFor(relayUrl: String): String? {
            val (_, host, port) = CellTunnelPlan.origin(relayUrl) ?: return null
            return if (port == 443) "$host:443" else null
        }
    }
}
