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
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.text.Charsets

/**
 * Loopback TCP forwarder that tunnels every accepted connection through an HTTP CONNECT
 * proxy on loopback, whose port comes from [tunnelPort].
 *
 * - Only loopback clients are accepted.
 * - Each accepted connection opens its **own** CONNECT to the plan's fixed `host:port`; the
 *   host must pass [CallRoutePlan.isAllowed]. Whatever the client meant to reach is ignored.
 * - At most [MAX_CONNECTIONS] connections are forwarded at once; further ones are closed.
 * - CONNECT failure **closes** the connection. Never a fallback to a direct socket.
 */
class TunnelForwarder(
    private val target: CallRoutePlan.Endpoint,
    allowedHosts: Set<String>,
    private val tunnelPort: () -> Int?,
) : Closeable {
    private val server: ServerSocket
    private val open = Collections.synchronizedSet(LinkedHashSet<Socket>())
    private val active = AtomicInteger(0)
    private val forwardedCount = AtomicInteger(0)

    @Volatile
    private var stopped = false

    /** The loopback port clients connect to. */
    val port: Int get() = server.localPort

    /** Connections actually tunneled. */
    val forwarded get() = forwardedCount

    init {
        require(CallRoutePlan.isAllowed(target.host, allowedHosts)) { "host not allowed" }
        require(target.port in 1..65535) { "invalid port" }
        // Port 0 picks a free ephemeral port; the accept backlog matches the connection cap.
        server = ServerSocket(0, MAX_CONNECTIONS, InetAddress.getLoopbackAddress())
        thread(name = "tunnel-forwarder", isDaemon = true) {
            while (!stopped) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                // A connection accepted just as close() runs is dropped here, not tunneled.
                if (stopped || !client.inetAddress.isLoopbackAddress ||
                    active.get() >= MAX_CONNECTIONS
                ) {
                    runCatching { client.close() }
                    continue
                }
                // Only this accept thread increments, so the check above plus this increment keeps
                // active at most MAX_CONNECTIONS.
                active.incrementAndGet()
                // Every live socket is tracked so close() can tear it down.
                open.add(client)
                thread(name = "tunnel-forwarder-conn", isDaemon = true) {
                    var remote: Socket? = null
                    try {
                        // return@thread still runs finally, so the client is closed and active is
                        // decremented.
                        remote = connectThroughTor() ?: return@thread
                        open.add(remote)
                        forwardedCount.incrementAndGet()
                        pipe(client, remote)
                    } catch (_: IOException) {
                        // a failed connection is closed, never rerouted
                    } finally {
                        runCatching { client.close() }
                        remote?.let {
                            runCatching { it.close() }
                            open.remove(it)
                        }
                        open.remove(client)
                        active.decrementAndGet()
                    }
                }
            }
        }
    }

    /** One fresh CONNECT to the fixed target, through the loopback proxy. */
    private fun connectThroughTor(): Socket? {
        // No proxy port, or one outside 1..65535, yields null, and the caller then closes the
        // client.
        val proxyPort = tunnelPort()?.takeIf { it in 1..65535 } ?: return null
        val socket = Socket()
        try {
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), proxyPort),
                PROXY_CONNECT_TIMEOUT_MS)
            socket.soTimeout = TUNNEL_TIMEOUT_MS
            val authority = "${target.host}:${target.port}"
            socket.getOutputStream().apply {
                write("CONNECT $authority HTTP/1.1\r\nHost: $authority\r\n\r\n"
                    .toByteArray(Charsets.US_ASCII))
                flush()
            }
            val head = readHead(socket.getInputStream()) ?: throw IOException("no tunnel")
            val status = head.substringBefore("\r\n").split(' ')
            // Only a status line like "HTTP/1.1 200 ..." opens the tunnel; any other status,
            // including other 2xx codes, closes the socket.
            if (status.size < 2 || !status[0].startsWith("HTTP/1.") || status[1] != "200") {
                throw IOException("tunnel refused")
            }
            // TUNNEL_TIMEOUT_MS only bounds the CONNECT reply; an established tunnel may stay idle
            // indefinitely.
            socket.soTimeout = 0
            return socket
        } catch (_: IOException) {
            runCatching { socket.close() }
        }
        return null
    }

    /** The CONNECT reply's headers — read byte-at-a-time so no tunneled bytes are swallowed. */
    private fun readHead(input: InputStream): String? {
        val buffer = ByteArrayOutputStream()
        var tail = 0
        while (buffer.size() < MAX_HEAD) {
            // Single-byte reads leave everything after the blank line in the stream, so pipe()
            // forwards it.
            val b = input.read()
            if (b < 0) return null
            buffer.write(b)
            // An Int holds four bytes, so after each shift only the last four bytes read remain;
            // 0x0D0A0D0A is "\r\n\r\n", the end of the headers.
            tail = (tail shl 8) or b
            if (tail == 0x0D0A0D0A) return buffer.toString(Charsets.ISO_8859_1.name())
        }
        return null
    }

    private fun pipe(a: Socket, b: Socket) {
        // When one direction hits end-of-stream, shutdownOutput passes that end-of-stream on as a
        // half-close. join() waits for both directions before the finally block closes the
        // sockets.
        val back = thread(name = "tunnel-forwarder-back", isDaemon = true) {
            copy(b.getInputStream(), a.getOutputStream())
            runCatching { a.shutdownOutput() }
        }
        copy(a.getInputStream(), b.getOutputStream())
        runCatching { b.shutdownOutput() }
        back.join()
    }

    private fun copy(from: InputStream, to: OutputStream) {
        val buffer = ByteArray(16_384)
        try {
            while (true) {
                val read = from.read(buffer)
                if (read < 0) return
                to.write(buffer, 0, read)
                to.flush()
            }
        } catch (_: IOException) {
        }
    }

    override fun close() {
        stopped = true
        runCatching { server.close() }
        // Iterating a synchronized set needs its lock. The sockets are closed outside the lock, so
        // connection threads can still remove themselves.
        synchronized(open) { open.toList() }.forEach { runCatching { it.close() } }
    }

    companion object {
        /** Concurrent connections beyond this are closed. */
        const val MAX_CONNECTIONS = 6
        private const val PROXY_CONNECT_TIMEOUT_MS = 5_000
        private const val TUNNEL_TIMEOUT_MS = 45_000
        private const val MAX_HEAD = 8192
    }
}
